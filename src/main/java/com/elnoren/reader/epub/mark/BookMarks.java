/*
 * Plain data holder for one row of the BookMarks table, with one getter and one setter per column.
 * MarkDao copies each field to and from the column of the same name.
 */
package com.elnoren.reader.epub.mark;

/**
 * A user's bookmark in a book: the place (file id, content id, offset) and the start of the page's
 * text. A delete sets operation DELETE and keeps the row for sync.
 */
public class BookMarks {
    /**
     * Rows store the ordinal, so reordering these constants would change the meaning of stored
     * rows and of MarkDao's DELETE filter.
     */
    public enum OPERATION {DEFAULT, MODIFY, DELETE}

    private String uuid;
    private String userId;
    private String bookId;
    private int fileId;
    private int contentId;
    private int offset;
    private String content;
    /**
     * getBookMarks sorts by this value, oldest first.
     */
    private long createTime;
    /**
     * The ordinal of OPERATION; the default 0 is DEFAULT.
     */
    private int operation;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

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

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }
}
