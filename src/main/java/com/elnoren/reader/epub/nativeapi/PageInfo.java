package com.elnoren.reader.epub.nativeapi;

import android.graphics.RectF;

/**
 * A laid-out page: bookmark is where it starts, text is what it shows (paragraphs separated by
 * '\n', so each '\n' moves to the next content id at offset 0).
 */
public class PageInfo {
    /**
     * Walking text from here, each '\n' moves to the next content id at offset 0, and any other
     * character adds one to the offset.
     */
    public Bookmark bookmark;
    public String text;
    /**
     * Each character's box in page-bitmap coordinates, one per character of text: its line's top
     * and bottom, and its left and right (a '\n' or a space ending a line is empty).
     */
    public RectF[] boxes;
}
