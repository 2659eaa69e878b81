/*
 * Extends RecyclerView so that the one registered SizeChangedListener is told, with the pager
 * itself as the argument, each time layout gives the pager a new width or height. A call in which
 * both dimensions stay the same is swallowed.
 */
package com.elnoren.reader.epub.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The reading screen's pager: a RecyclerView of pages that reports when its size really changes.
 */
public class DocumentPager extends RecyclerView {

    public interface SizeChangedListener {
        void onSizeChanged(View view);
    }

    private SizeChangedListener sizeChangedListener;

    public DocumentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Compares with the old size so that an equal-size call reports nothing; with no listener
        // set, nothing is reported at all.
        if ((w != oldw || h != oldh) && sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this);
        }
    }
}
