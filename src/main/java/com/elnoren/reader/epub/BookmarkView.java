/*
 * Lists the book's bookmarks in a drawer, one row per BookMarks with text, time, page and a delete
 * button. Each row turns its mark into a Bookmark place and asks the Callback for a page. When
 * none is known and the state holds no cached entry, it requests a lookup. The loaded callback
 * redraws the list, and the next getView reads the page again. Settings changes switch the text
 * color, taps jump through the callback, and the delete button hands the mark to
 * onDeleteBookMarks.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.nativeapi.Bookmark;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The bookmarks of the book in the drawer: each one's text, time and page in the book. A page not
 * known yet is asked for once, and shown when it is found.
 */
public class BookmarkView extends ListView {

    /**
     * Supplied by the host; each method runs only when one is set.
     */
    public interface Callback {
        ReaderState getState();

        int getPagePosition(Bookmark b);

        void loadPageNumber(Bookmark b);

        void onBookmarkClick(Bookmark b);

        int onDeleteBookMarks(BookMarks bookMarks);
    }

    private Callback callback;
    /**
     * Never null; setMarkList swaps in an empty list for null.
     */
    private List<BookMarks> markList = new ArrayList<>();
    private boolean night;
    /**
     * Used only in getView on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final BookmarkAdapter adapter = new BookmarkAdapter();

    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            // Style 3 selects the night text color; the redraw applies it to visible rows.
            night = settings.getStyle() == 3;
            adapter.notifyDataSetChanged();
        }
    };

    private final PageNumberCallback pageNumberCallback = new PageNumberCallback() {
        @Override
        public void onPageNumberLoaded(Bookmark bookmark) {
            // Redraws every row, so getView reads each bookmark's page again.
            adapter.notifyDataSetChanged();
        }

        // No redraw on failure, so the row keeps an empty page text.
        @Override
        public void onPageNumberFailed(Bookmark bookmark) {
        }
    };

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the position against the current list before reading it.
                if (callback != null && position >= 0 && position < markList.size()) {
                    callback.onBookmarkClick(place(markList.get(position)));
                }
            }
        });
    }

    public void setBookmarkViewCallback(Callback callback) {
        this.callback = callback;
    }

    public SettingsListener getOnSettingsChangedListener() {
        return settingsListener;
    }

    public PageNumberCallback getCalcPageNumberCallback() {
        return pageNumberCallback;
    }

    /**
     * The list last set, never null.
     */
    public List<BookMarks> getMarkList() {
        return markList;
    }

    public void setMarkList(List<BookMarks> markList) {
        // Keeps the given list itself, not a copy, so later changes to it show on the next redraw.
        this.markList = markList == null ? new ArrayList<BookMarks>() : markList;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a place from file id, content id and offset, with 0 as the last argument each time.
     */
    private static Bookmark place(BookMarks b) {
        return new Bookmark(b.getFileId(), b.getContentId(), b.getOffset(), 0);
    }

    /**
     * The bookmark's page in the book, or 0; its page number is asked for if none was found yet.
     */
    private int pagePosition(BookMarks b) {
        if (callback == null) {
            return 0;
        }
        Bookmark place = place(b);
        int position = callback.getPagePosition(place);
        // A request goes out only when no page is known and the state has no cached entry. For
        // example, a position of 0 with no cache entry calls loadPageNumber. The loaded callback
        // redraws, and getPagePosition then returns, say, 12.
        if (position == 0 && callback.getState().findCachedBookmark(place) == null) {
            callback.loadPageNumber(place);
        }
        return position;
    }

    private class BookmarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return markList.size();
        }

        @Override
        public Object getItem(int position) {
            return markList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row; each field and the delete listener are set again below, so
            // no value from the previous mark remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_reader_item_bookmark, parent, false);
            final BookMarks b = markList.get(position);
            TextView content = view.findViewById(R.id.tv_content);
            content.setText(b.getContent());
            content.setTextColor(getResources().getColor(night ? R.color.lib_reader_toolbar_text_night
                    : R.color.lib_reader_toolbar_text));
            ((TextView) view.findViewById(R.id.tv_time)).setText(timeFormat.format(new Date(b.getCreateTime())));
            // A page of 0 leaves the page text empty.
            int page = pagePosition(b);
            ((TextView) view.findViewById(R.id.tv_page)).setText(page > 0
                    ? getResources().getString(R.string.lib_reader_page_number, page) : "");
            // A new listener on each bind captures this row's mark.
            view.findViewById(R.id.tv_delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        // The return value is ignored and markList is left unchanged. The row
                        // stays until a new list is set or the list changes and is redrawn.
                        callback.onDeleteBookMarks(b);
                    }
                }
            });
            return view;
        }
    }
}
