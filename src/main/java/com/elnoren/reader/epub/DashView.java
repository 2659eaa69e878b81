/*
 * Lists the book's PageMark entries, each with its marked text, page number, a note control when
 * it has a note, and a delete control. Each row turns the mark's start into a Bookmark with page
 * number 0 and asks the callback for its page position. While that is 0 and the state has no
 * cached bookmark for the place, the row asks the callback to load it, and pageNumberCallback
 * redraws the list when a number arrives so the row can show it. Taps on a row, its note or its
 * delete control go to the callback, and the rows change only through setPageMarkList.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.nativeapi.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The marked passages and notes of the book in the drawer.
 */
public class DashView extends ListView {
    /**
     * Page positions and page-number loading for a mark's start, plus the handlers for opening,
     * deleting and showing a mark's note.
     */
    public interface Callback {
        ReaderState getState();

        int getPagePosition(Bookmark b);

        void loadPageNumber(Bookmark b);

        void onBookmarkClick(Bookmark b);

        int onDeletePageMark(PageMark mark);

        void onOpenNote(PageMark mark);
    }

    private Callback callback;
    /**
     * The adapter reads this list directly, so it changes only through setPageMarkList, which
     * redraws.
     */
    private List<PageMark> pageMarks = new ArrayList<>();
    private boolean night;
    private final MarkAdapter adapter = new MarkAdapter();

    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            night = settings.getStyle() == 3;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Handed out for page-number loading: a loaded number redraws the list so getView reads it,
     * and a failure changes nothing, so the row stays without a page.
     */
    private final PageNumberCallback pageNumberCallback = new PageNumberCallback() {
        @Override
        public void onPageNumberLoaded(Bookmark bookmark) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPageNumberFailed(Bookmark bookmark) {
        }
    };

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null && position >= 0 && position < pageMarks.size()) {
                    // Opens the mark's start place, whose page number is 0.
                    callback.onBookmarkClick(start(pageMarks.get(position)));
                }
            }
        });
    }

    public void setOnDashViewCallBack(Callback callback) {
        this.callback = callback;
    }

    public SettingsListener getOnSettingsChangedListener() {
        return settingsListener;
    }

    public PageNumberCallback getCalcPageNumberCallback() {
        return pageNumberCallback;
    }

    public void setPageMarkList(List<PageMark> pageMarks) {
        // The given list is used directly, not copied; null becomes an empty list.
        this.pageMarks = pageMarks == null ? new ArrayList<PageMark>() : pageMarks;
        adapter.notifyDataSetChanged();
    }

    /**
     * The mark's start file, content and offset as a Bookmark, with page number 0.
     */
    private static Bookmark start(PageMark m) {
        return new Bookmark(m.getStartFileId(), m.getStartContentId(), m.getStartOffset(), 0);
    }

    /**
     * A row: the marked text, its page (asked for once while unknown), the note control for a
     * mark with a note, and the delete control.
     */
    private class MarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pageMarks.size();
        }

        @Override
        public Object getItem(int position) {
            return pageMarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.lib_reader_item_page_mark, parent, false);
            final PageMark mark = pageMarks.get(position);
            Bookmark start = start(mark);
            TextView text = view.findViewById(R.id.tv_text);
            text.setText(mark.getText());
            text.setTextColor(getResources().getColor(night ? R.color.lib_reader_toolbar_text_night
                    : R.color.lib_reader_toolbar_text));
            // 0 without a callback or while the position is unknown; only a positive value is
            // shown.
            int page = callback == null ? 0 : callback.getPagePosition(start);
            // The page number is asked for once, because a found one is cached in the state.
            if (page == 0 && callback != null && callback.getState().findCachedBookmark(start) == null) {
                callback.loadPageNumber(start);
            }
            ((TextView) view.findViewById(R.id.tv_page)).setText(page > 0
                    ? getResources().getString(R.string.lib_reader_page_number, page) : "");
            View note = view.findViewById(R.id.tv_note);
            // A null or empty note id hides the note control.
            note.setVisibility(TextUtils.isEmpty(mark.getNoteId()) ? GONE : VISIBLE);
            // Both listeners are set again on every call, because a recycled row may have shown
            // another mark; each one holds this row's mark.
            note.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOpenNote(mark);
                }
            });
            view.findViewById(R.id.tv_delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDeletePageMark(mark);
                }
            });
            return view;
        }
    }
}
