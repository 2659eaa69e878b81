package com.elnoren.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.nativeapi.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The marked passages and notes of the book in the drawer.
 */
public class DashView extends ListView {
    // Completed by the issue "Page marks and notes".

    public interface Callback {
        ReaderState getState();

        int getPagePosition(Bookmark b);

        void loadPageNumber(Bookmark b);

        void onBookmarkClick(Bookmark b);

        int onDeletePageMark(PageMark mark);

        void onOpenNote(PageMark mark);
    }

    private Callback callback;
    private List<PageMark> pageMarks = new ArrayList<>();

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

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        this.pageMarks = pageMarks == null ? new ArrayList<PageMark>() : pageMarks;
    }
}
