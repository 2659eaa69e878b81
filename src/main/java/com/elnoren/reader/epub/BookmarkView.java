package com.elnoren.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.nativeapi.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks of the book in the drawer.
 */
public class BookmarkView extends ListView {
    // Completed by the issue "Bookmarks".

    public interface Callback {
        ReaderState getState();

        int getPagePosition(Bookmark b);

        void loadPageNumber(Bookmark b);

        void onBookmarkClick(Bookmark b);

        int onDeleteBookMarks(BookMarks bookMarks);
    }

    private Callback callback;
    private List<BookMarks> markList = new ArrayList<>();

    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
        }
    };

    private final PageNumberCallback pageNumberCallback = new PageNumberCallback() {
        @Override
        public void onPageNumberLoaded(Bookmark bookmark) {
        }

        @Override
        public void onPageNumberFailed(Bookmark bookmark) {
        }
    };

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        this.markList = markList == null ? new ArrayList<BookMarks>() : markList;
    }
}
