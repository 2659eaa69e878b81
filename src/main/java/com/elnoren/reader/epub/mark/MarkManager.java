package com.elnoren.reader.epub.mark;

import android.view.MotionEvent;
import android.widget.ImageView;

import com.elnoren.reader.epub.EpubViewModel;
import com.elnoren.reader.epub.widget.PageView;

/**
 * Text selection on a page, and from it page marks, notes and shares. The booleans tell whether
 * the touch was used.
 */
public class MarkManager {
    // Completed by the issue "Page marks and notes".

    private final EpubViewModel viewModel;
    private ImageView floatView;
    private MarkCallback callback;

    public MarkManager(EpubViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setFloatView(ImageView floatView) {
        this.floatView = floatView;
    }

    public void setCallback(MarkCallback callback) {
        this.callback = callback;
    }

    public void onTouchDown(PageView pageView, MotionEvent e) {
    }

    public boolean onSingleTap(PageView pageView, MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(PageView pageView, MotionEvent e) {
        return false;
    }

    public boolean onTouchMove(PageView pageView, MotionEvent e) {
        return false;
    }

    public boolean onLongPress(PageView pageView, MotionEvent e) {
        return false;
    }

    public void onTouchUp(PageView pageView, MotionEvent e) {
    }
}
