package com.elnoren.reader.epub.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.mark.BookMarks;

/**
 * Wraps the pager: pulling the page down shows, adds or deletes the bookmark of the shown page.
 * A clearly downward drag is taken from the pager and moves it down at half the distance; let go
 * past the threshold, it adds the page's bookmark, or deletes the one it has, and springs back.
 */
public class PullDownBookMarksView extends FrameLayout {

    public interface Callback {
        /**
         * While pulling: isMark when the page is pulled down at all, text the header's tip,
         * enableClickMarkIcon when letting go now adds or deletes, bookmark when the page has one,
         * enableDrag while a drag goes on.
         */
        void onStateChanged(boolean isMark, String text, boolean enableClickMarkIcon, boolean bookmark, boolean enableDrag);

        /**
         * After letting go, isMark when a bookmark was added or deleted.
         */
        void onRefresh(boolean isMark);

        void onAddBookmark();

        void onDeleteBookmark();
    }

    private final int touchSlop;
    private final float threshold;
    private final Paint linePaint = new Paint();
    private Callback callback;
    private BookMarks bookMarks;
    private float downX;
    private float downY;
    private float offset;
    private boolean pulling;
    private ValueAnimator animator;

    public PullDownBookMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels. At density 2 this is 120 px, so the finger travels 240 px, because the
        // offset is half the drag.
        threshold = 60 * getResources().getDisplayMetrics().density;
        // Starts with the day colour.
        setStyle(0);
    }

    public void setOnScrollChangedListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * Puts the pulled page back at rest.
     */
    public void reset() {
        // Cancel stops the spring-back where it is; the offset is then set to 0 explicitly.
        if (animator != null) {
            animator.cancel();
        }
        pulling = false;
        setOffset(0);
    }

    /**
     * The reading style, 3 is night.
     */
    public void setStyle(int style) {
        // Only style 3 gets the night line; every other value gets the day line.
        linePaint.setColor(getResources().getColor(style == 3 ? R.color.lib_reader_pull_down_line_night
                : R.color.lib_reader_pull_down_line));
        invalidate();
    }

    /**
     * The bookmark of the shown page, or null.
     */
    public void setBookMarks(BookMarks bookMarks) {
        this.bookMarks = bookMarks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch finds the page at rest.
            if (animator != null) {
                // End jumps the spring-back to its final 0, unlike cancel.
                animator.end();
            }
            downX = e.getX();
            downY = e.getY();
            pulling = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
            float dy = e.getY() - downY;
            // Needs a downward move beyond the touch slop and more than twice the sideways move.
            // For example, dy 30 and dx 10 pulls if the slop is under 30. Once set, it stays set
            // until the next down.
            pulling = dy > touchSlop && dy > 2 * Math.abs(e.getX() - downX);
        }
        // Returning true takes the rest of the gesture away from the pager.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!pulling) {
            return super.onTouchEvent(e);
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // An upward drag past the start stays at 0; the page moves half as far as the finger.
            setOffset(Math.max(0, e.getY() - downY) / 2);
            if (callback != null) {
                boolean past = offset >= threshold;
                boolean marked = bookMarks != null;
                int text = marked ? (past ? R.string.lib_reader_release_del_bookmark : R.string.lib_reader_pull_del_bookmark)
                        : (past ? R.string.lib_reader_release_add_bookmark : R.string.lib_reader_pull_add_bookmark);
                callback.onStateChanged(offset > 0, getResources().getString(text), past, marked, true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pulling = false;
            // A cancel, or letting go short of the threshold, neither adds nor deletes.
            boolean done = action == MotionEvent.ACTION_UP && offset >= threshold;
            if (callback != null) {
                // Deletes when the page has a bookmark, otherwise adds, before the spring-back
                // starts.
                if (done && bookMarks != null) {
                    callback.onDeleteBookmark();
                } else if (done) {
                    callback.onAddBookmark();
                }
                callback.onRefresh(done);
            }
            // Springs back from wherever the page is to 0 in 200 ms.
            animator = ValueAnimator.ofFloat(offset, 0).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
        return true;
    }

    /**
     * Moves the content down by the offset.
     */
    private void setOffset(float offset) {
        this.offset = offset;
        View content = getChildAt(0);
        if (content != null) {
            content.setTranslationY(offset);
        }
        invalidate();
    }

    /**
     * A line above the pulled page.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset > 0) {
            // A line one dp thick whose bottom edge is the top of the pulled page.
            canvas.drawRect(0, offset - getResources().getDisplayMetrics().density, getWidth(), offset, linePaint);
        }
    }
}
