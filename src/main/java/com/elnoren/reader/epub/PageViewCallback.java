package com.elnoren.reader.epub;

import android.view.MotionEvent;

import com.elnoren.reader.epub.widget.PageView;

/**
 * What a PageView asks of the reading screen, and the touches and gestures it reports.
 */
public interface PageViewCallback {
    boolean isComputingLayout();

    void onTouchDown(PageView pageView, MotionEvent e);

    void onSingleTap(PageView pageView, MotionEvent e);

    void onDoubleTap(PageView pageView, MotionEvent e);

    void onTouchMove(PageView pageView, MotionEvent e);

    boolean onLongPress(PageView pageView, MotionEvent e);

    void onTouchUp(PageView pageView, MotionEvent e);

    boolean onFling(PageView pageView, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    String getPageTitle(EpubPage page);

    /**
     * The page has no bitmap: paginate its file (FILE) or render it (PAGE).
     */
    void onLoadPage(EpubPage page);

    /**
     * The page's view was recycled: bitmaps away from the shown pages may be freed.
     */
    void onRecyclePages(EpubPage page);

    /**
     * Progress of the page count, in percent.
     */
    float getProgress();

    /**
     * Until this is true the page total is still being counted, and getProgress reports how far
     * the count has got.
     */
    boolean isPageCountLoaded();
}
