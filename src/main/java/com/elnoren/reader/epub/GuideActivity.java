package com.elnoren.reader.epub;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.elnoren.reader.R;
import com.elnoren.reader.util.RecordUtil;

/**
 * Shown once over the first book: how to turn pages, open the menu, add bookmarks and marks. A tap
 * anywhere closes it.
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lib_reader_activity_guide);
        findViewById(R.id.guide_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 1 is stored only by this tap; leaving with the back key closes the guide
                // without storing it.
                RecordUtil.setGuideState(GuideActivity.this, 1);
                finish();
            }
        });
    }
}
