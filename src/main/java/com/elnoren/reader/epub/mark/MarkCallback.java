package com.elnoren.reader.epub.mark;

/**
 * Told when a text selection starts and ends.
 */
public interface MarkCallback {
    /**
     * Called once the first word is selected.
     */
    void onMarkStart();

    /**
     * Called after the selection's menu closes and the selection is cleared.
     */
    void onMarkEnd();
}
