package com.elnoren.reader.epub;

import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.mark.PageMark;

import java.util.List;

/**
 * A book's bookmarks and page marks, as loaded for the reading screen.
 */
public class MarkData {
    private List<BookMarks> bookMarks;
    private List<PageMark> pageMarks;

    /**
     * Keeps the given lists themselves, not copies; either may be null if the caller passes null.
     */
    public MarkData(List<BookMarks> bookMarks, List<PageMark> pageMarks) {
        this.bookMarks = bookMarks;
        this.pageMarks = pageMarks;
    }

    public List<BookMarks> getBookMarks() {
        return bookMarks;
    }

    public List<PageMark> getPageMarks() {
        return pageMarks;
    }
}
