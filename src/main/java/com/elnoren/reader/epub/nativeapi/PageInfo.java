package com.elnoren.reader.epub.nativeapi;

/**
 * A laid-out page: bookmark is where it starts, text is what it shows (paragraphs separated by
 * '\n', so each '\n' moves to the next content id at offset 0).
 */
public class PageInfo {
    public Bookmark bookmark;
    public String text;
}
