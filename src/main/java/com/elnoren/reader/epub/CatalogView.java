/*
 * Shows the document's table of contents as a list, with at most one entry highlighted. refresh
 * copies the entries from the ReaderState's DocumentInfo, so it must run again after that info
 * changes. The highlighted index comes from findCurrent, which builds a PAGE for the reading
 * bookmark's file and page number, asks the state which catalog holds it, and locates that entry
 * in the copied list. A tapped row goes to the callback, and the settings listener switches the
 * text colour for style 3.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents; the entry of the reading position is highlighted.
 */
public class CatalogView extends ListView {

    /**
     * The state the entries and reading position are read from, and the handler for a tapped
     * entry.
     */
    public interface Callback {
        ReaderState getState();

        void onCatalogClick(Catalog catalog);
    }

    private Callback callback;
    private List<Catalog> catalogs = new ArrayList<>();
    /**
     * Index of the highlighted row, -1 for none.
     */
    private int current = -1;
    private boolean night;
    private final CatalogAdapter adapter = new CatalogAdapter();

    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            // Style 3 selects the night text colour; the redraw applies it to every row.
            night = settings.getStyle() == 3;
            adapter.notifyDataSetChanged();
        }
    };

    public CatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current list are ignored.
                if (callback != null && position >= 0 && position < catalogs.size()) {
                    callback.onCatalogClick(catalogs.get(position));
                }
            }
        });
    }

    public void setCatalogViewCallback(Callback callback) {
        this.callback = callback;
    }

    public SettingsListener getOnSettingsChangedListener() {
        return settingsListener;
    }

    /**
     * Reloads the entries from the document of the state.
     */
    public void refresh() {
        ReaderState state = callback == null ? null : callback.getState();
        DocumentInfo info = state == null ? null : state.getDocumentInfo();
        // A missing state, info or catalog list gives an empty list. Otherwise a new list is made,
        // so the rows do not follow later changes to the info's list.
        catalogs = info == null || info.getCatalogs() == null ? new ArrayList<Catalog>() : new ArrayList<>(info.getCatalogs());
        current = findCurrent();
        adapter.notifyDataSetChanged();
    }

    /**
     * Highlights the entry of the reading position and scrolls to it.
     */
    public void scrollToCurrent() {
        current = findCurrent();
        adapter.notifyDataSetChanged();
        if (current >= 0) {
            // Scrolls only when an entry was found.
            setSelection(current);
        }
    }

    /**
     * The entry of the reading bookmark's page, or -1.
     */
    private int findCurrent() {
        ReaderState state = callback == null ? null : callback.getState();
        Bookmark reading = state == null ? null : state.getReadingBookmark();
        if (reading == null) {
            return -1;
        }
        // The page wraps a new FilePages of the bookmark's file, created with no page count.
        // indexOf matches by equals, so an entry not in this list gives -1.
        return catalogs.indexOf(state.findCatalog(new EpubPage(new FilePages(reading.fileId), reading.pageNumber, EpubPage.PageType.PAGE)));
    }

    private class CatalogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return catalogs.size();
        }

        @Override
        public Object getItem(int position) {
            return catalogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a new TextView gets the padding and text size.
            // With density 2 the padding is 32px across and 24px above and below.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
                view.setTextSize(15);
            }
            String title = catalogs.get(position).title;
            view.setText(title == null ? "" : title);
            // The highlight colour takes precedence over the night colour.
            int color = position == current ? R.color.lib_reader_selected
                    : night ? R.color.lib_reader_toolbar_text_night : R.color.lib_reader_toolbar_text;
            view.setTextColor(getResources().getColor(color));
            return view;
        }
    }
}
