/*
 * Draws one page of the reader and routes its touches to a PageViewCallback. bind stores the
 * state, callback, load result and position. requestLoad then asks the callback once for a page
 * whose bitmap is missing or recycled, and posts that request while the pager is computing its
 * layout. onDraw paints the background, then either the bitmap with its selection highlight and
 * mark underlines or a failed or loading message, and then the bookmark flag, title and footer.
 * onTouchEvent forwards the raw down, move and up events to the callback and feeds a
 * GestureDetector, whose listener reports taps, double taps, long presses and flings.
 */
package com.elnoren.reader.epub.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.PageViewCallback;
import com.elnoren.reader.epub.ReaderSettings;
import com.elnoren.reader.epub.ReaderState;
import com.elnoren.reader.epub.Result;
import com.elnoren.reader.epub.mark.MarkManager;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.nativeapi.PageInfo;

import java.util.List;

/**
 * One page of the pager, as big as the pager: the page's bitmap (or a loading or failed message),
 * its title in the top margin and its position (or the page count's progress) in the bottom
 * margin. Touches and gestures go to the PageViewCallback.
 */
public class PageView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;
    private ReaderState state;
    private PageViewCallback callback;
    private Result<EpubPage> result;
    private int position;
    private int count;
    /**
     * Set once onLoadPage has been called for the current binding and cleared only by bind, so
     * repeated redraws of a loading page do not ask again.
     */
    private boolean loadRequested;
    /**
     * True after the callback accepted a long press; only then are moves forwarded. It is reset on
     * every down and at up or cancel.
     */
    private boolean marking;
    /**
     * Set by onSingleTapUp so that the up ending a tap is not also sent to onTouchUp; reset on
     * every down.
     */
    private boolean tapped;
    private final Paint markPaint = new Paint();
    private List<PageMark> pageMarks;
    /**
     * Indexes into the page's text and boxes, half-open: start is highlighted, end is not.
     */
    private int selectionStart, selectionEnd;
    private boolean bookmarked;
    private final Paint flagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Posted by requestLoad while the pager computes its layout, so the request is retried on a
     * later pass. bind and requestLoad remove it first, so at most one is queued.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            requestLoad();
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tapped = true;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (callback != null) {
                callback.onSingleTap(PageView.this, e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (callback != null) {
                callback.onDoubleTap(PageView.this, e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // When the callback accepts the press, marking starts and the parent is told not to
            // intercept, so the pager does not scroll while the finger drags the selection.
            if (callback != null && callback.onLongPress(PageView.this, e)) {
                marking = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return callback != null && callback.onFling(PageView.this, e1, e2, velocityX, velocityY);
        }
    };

    public PageView(Context context) {
        super(context);
        detector = new GestureDetector(context, gestureListener);
    }

    /**
     * Shows the result at position of count pages. A page without a bitmap is asked for once per
     * bind.
     */
    public void bind(ReaderState state, PageViewCallback callback, Result<EpubPage> result, int position, int count) {
        // Drops a retry queued under the previous binding before the fields change.
        removeCallbacks(loadRunnable);
        this.state = state;
        this.callback = callback;
        this.result = result;
        this.position = position;
        this.count = count;
        // Reset so the new page can be requested once. requestLoad returns early when the page
        // already has a live bitmap, the result is an error, or there is no callback.
        loadRequested = false;
        requestLoad();
        invalidate();
    }

    public EpubPage getPage() {
        return result == null ? null : result.getData();
    }

    /**
     * The book's page marks; those on this page are underlined.
     */
    public void setPageMarks(List<PageMark> pageMarks) {
        this.pageMarks = pageMarks;
        invalidate();
    }

    /**
     * Highlights the characters start to end - 1 of the page's text (none when they are equal).
     */
    public void setSelection(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ReaderSettings settings = state == null ? null : state.getSettings();
        Resources res = getResources();
        // Colours come from the settings when there is state, else from resource defaults. The
        // background is painted even when there is no page.
        canvas.drawColor(settings != null ? settings.getBackgroundColor() : res.getColor(R.color.lib_reader_page_background));
        paint.setColor(settings != null ? settings.getTextColor() : res.getColor(R.color.lib_reader_toolbar_text));
        EpubPage page = getPage();
        if (page == null) {
            return;
        }
        int left = res.getDimensionPixelSize(R.dimen.lib_reader_page_padding_left);
        int top = res.getDimensionPixelSize(R.dimen.lib_reader_page_padding_top);
        int right = res.getDimensionPixelSize(R.dimen.lib_reader_page_padding_right);
        int bottom = res.getDimensionPixelSize(R.dimen.lib_reader_page_padding_bottom);
        // The width between the side paddings, floored at 0 so that a view narrower than its
        // padding never gives ellipsize a negative width.
        int textWidth = Math.max(0, getWidth() - left - right);

        Bitmap bitmap = page.getBitmap();
        // A recycled bitmap can't be drawn, so it counts as missing: the loading message shows and
        // a load is requested.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            drawMarks(canvas, page.getPageInfo());
        } else if (result.isError()) {
            drawMessage(canvas, "加载失败", result.getMessage(), textWidth);
        } else {
            // FILE pages show the layout message and other pages the loading one. requestLoad does
            // nothing if this binding has already asked.
            drawMessage(canvas, page.getPageType() == EpubPage.PageType.FILE ? "正在排版…" : "加载中…", null, textWidth);
            requestLoad();
        }
        if (bookmarked) {
            drawBookmarkFlag(canvas, right);
        }
        // Title and footer need the callback, so an unbound view shows only the page and the flag.
        if (callback == null) {
            return;
        }

        paint.setTextSize(size(TypedValue.COMPLEX_UNIT_SP, 12));
        paint.setTextAlign(Paint.Align.LEFT);
        String title = callback.getPageTitle(page);
        if (!TextUtils.isEmpty(title)) {
            CharSequence text = TextUtils.ellipsize(title, paint, textWidth, TextUtils.TruncateAt.END);
            // The baseline sits the descent plus 3 dp above the top padding edge, keeping the
            // title inside the top margin.
            canvas.drawText(text, 0, text.length(), left, top - paint.descent() - size(TypedValue.COMPLEX_UNIT_DIP, 3), paint);
        }
        // position is 0-based and is shown as position + 1 of count once the page count is loaded.
        // Before that, the progress is cast down to a whole number.
        String footer = callback.isPageCountLoaded() ? res.getString(R.string.lib_reader_page_label, position + 1, count)
                : res.getString(R.string.lib_reader_page_counting, (int) callback.getProgress());
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at the right padding. Subtracting half of ascent plus descent centres the
        // glyphs on the middle of the bottom margin. For example, with an ascent of -20 and a
        // descent of 6, the baseline lies 7 px below that middle.
        canvas.drawText(footer, getWidth() - right, getHeight() - bottom / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /**
     * The selection as a highlight, the marks as lines under their characters.
     */
    private void drawMarks(Canvas canvas, PageInfo info) {
        if (info == null || info.boxes == null) {
            return;
        }
        markPaint.setColor(getResources().getColor(R.color.lib_reader_mark_selection));
        // Stops at boxes.length, so a selection running past the page's text is cut off. A start
        // not below the end draws nothing.
        for (int i = selectionStart; i < selectionEnd && i < info.boxes.length; i++) {
            canvas.drawRect(info.boxes[i], markPaint);
        }
        markPaint.setColor(getResources().getColor(R.color.lib_reader_selected));
        float thickness = size(TypedValue.COMPLEX_UNIT_DIP, 2);
        for (int m = 0; pageMarks != null && m < pageMarks.size(); m++) {
            PageMark mark = pageMarks.get(m);
            // MarkManager.index turns each end of a mark into an index into this page's boxes.
            // Every box from the start index up to, but not including, the end index gets a 2 dp
            // line along its bottom.
            int end = MarkManager.index(info, mark.getEndFileId(), mark.getEndContentId(), mark.getEndOffset());
            for (int i = MarkManager.index(info, mark.getStartFileId(), mark.getStartContentId(), mark.getStartOffset()); i < end; i++) {
                RectF box = info.boxes[i];
                canvas.drawRect(box.left, box.bottom - thickness, box.right, box.bottom, markPaint);
            }
        }
    }

    /**
     * Shows or hides the bookmark flag.
     */
    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
        invalidate();
    }

    /**
     * The bookmark flag: a small ribbon hanging from the top edge at the right margin.
     */
    private void drawBookmarkFlag(Canvas canvas, int right) {
        float w = size(TypedValue.COMPLEX_UNIT_DIP, 12);
        float h = size(TypedValue.COMPLEX_UNIT_DIP, 24);
        float x = getWidth() - right;
        Path path = new Path();
        // The ribbon runs from (x - w, 0) across to (x, 0), down to (x, h), up to the notch at (x
        // - w/2, h - w/2) and down to (x - w, h). With w = 12 dp and h = 24 dp, the notch point is
        // 6 dp above the bottom corners.
        path.moveTo(x - w, 0);
        path.lineTo(x, 0);
        path.lineTo(x, h);
        path.lineTo(x - w / 2, h - w / 2);
        path.lineTo(x - w, h);
        path.close();
        flagPaint.setColor(getResources().getColor(R.color.lib_reader_bookmark_flag));
        canvas.drawPath(path, flagPaint);
    }

    /**
     * A centred line, and below it a second one if there is one.
     */
    private void drawMessage(Canvas canvas, String text, String detail, int width) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size(TypedValue.COMPLEX_UNIT_SP, 16));
        float x = getWidth() / 2f;
        // The baseline is centred vertically in the same way as the footer. The detail line,
        // ellipsized to the text width, sits 1.5 times its font spacing lower.
        float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(text, x, y, paint);
        if (!TextUtils.isEmpty(detail)) {
            paint.setTextSize(size(TypedValue.COMPLEX_UNIT_SP, 13));
            CharSequence line = TextUtils.ellipsize(detail, paint, width, TextUtils.TruncateAt.END);
            canvas.drawText(line, 0, line.length(), x, y + paint.getFontSpacing() * 1.5f, paint);
        }
    }

    /**
     * Converts a dp or sp value to pixels with the current display metrics.
     */
    private float size(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    /**
     * Asks for the page once per bind; while the pager computes its layout the request is posted.
     */
    private void requestLoad() {
        EpubPage page = getPage();
        if (loadRequested || callback == null || page == null || result.isError()
                || (page.getBitmap() != null && !page.getBitmap().isRecycled())) {
            return;
        }
        // While the callback reports that layout is being computed, onLoadPage is not called. The
        // request is posted instead and loadRequested stays false, so the retry can go through.
        if (callback.isComputingLayout()) {
            removeCallbacks(loadRunnable);
            post(loadRunnable);
        } else {
            loadRequested = true;
            callback.onLoadPage(page);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (callback == null) {
            return super.onTouchEvent(e);
        }
        int action = e.getActionMasked();
        // Each down resets marking and tapped and reaches the callback before the detector sees
        // it.
        if (action == MotionEvent.ACTION_DOWN) {
            marking = false;
            tapped = false;
            callback.onTouchDown(this, e);
        } else if (action == MotionEvent.ACTION_MOVE && marking) {
            callback.onTouchMove(this, e);
        }
        // The detector gets every event, so taps and long presses are recognised while the
        // callback also sees the raw stream.
        detector.onTouchEvent(e);
        // A tap is reported as a tap only, so that it can show the bars that a touch-up hides.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !tapped) {
            marking = false;
            callback.onTouchUp(this, e);
        }
        // Once a callback is set, every event is consumed, so this view keeps the whole gesture.
        return true;
    }
}
