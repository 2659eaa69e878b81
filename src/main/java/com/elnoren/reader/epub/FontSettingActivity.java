/*
 * Offers the default font and three generic families in a single-choice list. It pre-checks the
 * row whose id arrives in the "font_object_id" extra. A tap returns the id at that position as
 * "fontId" with RESULT_OK and closes the screen. List positions, labels and typeface ids all share
 * one index.
 */
package com.elnoren.reader.epub;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.reader.R;

/**
 * Lists the font families of the system, each drawn in its typeface; the chosen id goes back as
 * "fontId" (null for the default).
 */
public class FontSettingActivity extends AppCompatActivity {

    /**
     * The index is the list position; the null at 0 stands for the default family.
     */
    private static final String[] FONT_IDS = {null, "serif", "sans-serif", "monospace"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_reader_activity_font_setting);
        // Labels run parallel to FONT_IDS; only the first is localized, and the rest show the
        // family id itself.
        String[] names = {getString(R.string.lib_reader_font_default), FONT_IDS[1], FONT_IDS[2], FONT_IDS[3]};
        ListView listView = findViewById(R.id.lv_fonts);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Typeface.create with a null family gives the default typeface, so row 0 previews
                // the default.
                view.setTypeface(Typeface.create(FONT_IDS[position], Typeface.NORMAL));
                view.setTextColor(getResources().getColor(R.color.lib_reader_toolbar_text));
                return view;
            }
        });
        String current = getIntent().getStringExtra("font_object_id");
        for (int i = 0; i < FONT_IDS.length; i++) {
            // TextUtils.equals counts two nulls as equal, so with no extra the default row is
            // checked.
            if (TextUtils.equals(FONT_IDS[i], current)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("fontId", FONT_IDS[position]));
                finish();
            }
        });
    }
}
