package com.elnoren.reader.epub;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the toolbar and the bottom bar together.
 */
public class ToolbarHelper {

    public interface Callback {
        boolean isNightMode();
    }

    private final View toolbar;
    private final BottomBar bottomBar;
    private Callback callback;

    /**
     * Only the two bars are kept.
     */
    public ToolbarHelper(Activity activity, View toolbar, BottomBar bottomBar) {
        this.toolbar = toolbar;
        this.bottomBar = bottomBar;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Shows both bars (with the current settings and progress) if both are hidden, else hides them.
     */
    public void toggle() {
        // Both bars must be hidden to show them. If either is visible both are hidden, so they
        // never stay apart.
        if (toolbar.getVisibility() != View.VISIBLE && bottomBar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // Refreshed on every show, because settings and progress may have changed while the
            // bars were hidden.
            bottomBar.refreshSettings();
            bottomBar.updateProgress();
        } else {
            hide();
        }
    }

    public void hide() {
        toolbar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }
}
