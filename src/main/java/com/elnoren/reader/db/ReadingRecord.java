package com.elnoren.reader.db;

/**
 * Where a user stopped reading a book: mark is JSON of a nativeapi.Bookmark; page number and page
 * count are 0 while unknown.
 */
public class ReadingRecord {
    /**
     * userId and bookId together form the row key.
     */
    private String userId;
    private String bookId;
    /**
     * A new object starts with pageNumber and pageCount at 0, which counts as unknown.
     */
    private int pageNumber;
    private int pageCount;
    private String mark;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }
}
