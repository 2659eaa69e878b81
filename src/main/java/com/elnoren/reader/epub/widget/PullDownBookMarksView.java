package com.elnoren.reader.epub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elnoren.reader.epub.mark.BookMarks;

/**
 * Wraps the pager: pulling the page down shows, adds or deletes the bookmark of the shown page.
 */
public class PullDownBookMarksView extends FrameLayout {
    // Completed by the issue "Bookmarks".

    public interface Callback {
        void onStateChanged(boolean isMark, String text, boolean enableClickMarkIcon, boolean bookmark, boolean enableDrag);

        void onRefresh(boolean isMark);

        void onAddBookmark();

        void onDeleteBookmark();
    }

    private Callback callback;
    private int style;
    private BookMarks bookMarks;

    public PullDownBookMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * Puts the pulled page back at rest.
     */
    public void reset() {
    }

    /**
     * The reading style, 3 is night.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * The bookmark of the shown page, or null.
     */
    public void setBookMarks(BookMarks bookMarks) {
        this.bookMarks = bookMarks;
    }
}
