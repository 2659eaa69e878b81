/*
 * Drawer panel with three tabs, each tied by array index to one page view: catalog, bookmarks,
 * notes. selectTab shows only the chosen page and restyles every tab. The listener from
 * getOnSettingsChangedListener switches to night colours when the style is 3, then reapplies the
 * current tab so its text colours follow. The typed getters hand out the page views.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.reader.R;

/**
 * The drawer: tabs for the table of contents, the bookmarks and the notes.
 */
public class NaviView extends LinearLayout {

    public interface Callback {
        ReaderState getState();

        DrawerLayout getDrawerLayout();
    }

    private Callback callback;
    private final TextView[] tabs = new TextView[3];
    private final View[] pages = new View[3];
    /**
     * Remembered so a settings change can restyle the tab already shown.
     */
    private int selectedTab;
    private boolean night;

    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            night = settings.getStyle() == 3;
            setBackgroundColor(getResources().getColor(night ? R.color.lib_reader_bar_background_night
                    : R.color.lib_reader_page_background));
            // Runs after night is set, because selectTab reads night to pick the unselected text
            // colour.
            selectTab(selectedTab);
        }
    };

    public NaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A clickable view consumes the touches it receives, so taps on empty parts of the drawer
        // stop here.
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.lib_reader_page_background));
        LayoutInflater.from(context).inflate(R.layout.lib_reader_navi_view, this, true);
        // tabIds and pageIds are parallel: tab i shows page i, and the getters below rely on this
        // order.
        int[] tabIds = {R.id.tv_tab_catalog, R.id.tv_tab_bookmark, R.id.tv_tab_note};
        int[] pageIds = {R.id.catalog_view, R.id.bookmark_view, R.id.dash_view};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i] = findViewById(tabIds[i]);
            pages[i] = findViewById(pageIds[i]);
            tabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                    if (index == 0) {
                        // Tapping the catalog tab also scrolls the catalog to the current entry,
                        // even when that tab was already selected.
                        getCatalogView().scrollToCurrent();
                    }
                }
            });
        }
        // night is still false here, so the first styling uses day colours.
        selectTab(0);
    }

    public void setNavigationViewCallback(Callback callback) {
        this.callback = callback;
    }

    public SettingsListener getOnSettingsChangedListener() {
        return settingsListener;
    }

    public CatalogView getCatalogView() {
        // The cast holds only if the layout's catalog_view is a CatalogView; otherwise it throws
        // ClassCastException.
        return (CatalogView) pages[0];
    }

    public BookmarkView getBookmarkView() {
        return (BookmarkView) pages[1];
    }

    public DashView getDashView() {
        return (DashView) pages[2];
    }

    /**
     * Shows the page of the tab; the selected tab is bold in the highlight colour.
     */
    private void selectTab(int index) {
        selectedTab = index;
        int text = getResources().getColor(night ? R.color.lib_reader_toolbar_text_night : R.color.lib_reader_toolbar_text);
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == index;
            tabs[i].setSelected(selected);
            tabs[i].setTextColor(selected ? getResources().getColor(R.color.lib_reader_selected) : text);
            tabs[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            pages[i].setVisibility(selected ? VISIBLE : GONE);
        }
    }
}
