/*
 * Data holder for one row of the PageMark table, also Parcelable so it can be passed to the host's
 * note and share calls. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. A new field must go into both, at the same position, or every later field is read
 * into the wrong slot. MarkManager builds these from a selection, and MarkDao stores and lists
 * them.
 */
package com.elnoren.reader.epub.mark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text selection kept on a page: its start and end (file id, content id, offset), the selected
 * text and the host's note id. A delete sets operation DELETE and keeps the row for sync.
 */
public class PageMark implements Parcelable {
    /**
     * Stored as an ordinal, so the order of these constants must stay the same.
     */
    public enum OPERATION {DEFAULT, MODIFY, DELETE}

    private String uuid;
    private String userId;
    private String bookId;
    /**
     * Empty until a note exists; only marks with a non-empty id open a note on tap.
     */
    private String noteId;
    /**
     * Start place of the selection, its first character.
     */
    private int startFileId;
    private int startContentId;
    private int startOffset;
    /**
     * End place, just after the last selected character, so a mark covers [start, end).
     */
    private int endFileId;
    private int endContentId;
    private int endOffset;
    private String text;
    private long createTime;
    /**
     * Equal to createTime when MarkManager creates the mark.
     */
    private long modifyTime;
    /**
     * The ordinal of OPERATION: DEFAULT when new, MODIFY after MarkManager's upload, and DELETE
     * keeps the row out of getPageMarks.
     */
    private int operation;

    public PageMark() {
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    protected PageMark(Parcel in) {
        uuid = in.readString();
        userId = in.readString();
        bookId = in.readString();
        noteId = in.readString();
        startFileId = in.readInt();
        startContentId = in.readInt();
        startOffset = in.readInt();
        endFileId = in.readInt();
        endContentId = in.readInt();
        endOffset = in.readInt();
        text = in.readString();
        createTime = in.readLong();
        modifyTime = in.readLong();
        operation = in.readInt();
    }

    /**
     * Android rebuilds instances from a Parcel through this static field.
     */
    public static final Creator<PageMark> CREATOR = new Creator<PageMark>() {
        @Override
        public PageMark createFromParcel(Parcel in) {
            return new PageMark(in);
        }

        @Override
        public PageMark[] newArray(int size) {
            return new PageMark[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: the four strings, the six place ints, text, the two times, then operation.
        dest.writeString(uuid);
        dest.writeString(userId);
        dest.writeString(bookId);
        dest.writeString(noteId);
        dest.writeInt(startFileId);
        dest.writeInt(startContentId);
        dest.writeInt(startOffset);
        dest.writeInt(endFileId);
        dest.writeInt(endContentId);
        dest.writeInt(endOffset);
        dest.writeString(text);
        dest.writeLong(createTime);
        dest.writeLong(modifyTime);
        dest.writeInt(operation);
    }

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

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public int getStartFileId() {
        return startFileId;
    }

    public void setStartFileId(int startFileId) {
        this.startFileId = startFileId;
    }

    public int getStartContentId() {
        return startContentId;
    }

    public void setStartContentId(int startContentId) {
        this.startContentId = startContentId;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndFileId() {
        return endFileId;
    }

    public void setEndFileId(int endFileId) {
        this.endFileId = endFileId;
    }

    public int getEndContentId() {
        return endContentId;
    }

    public void setEndContentId(int endContentId) {
        this.endContentId = endContentId;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }
}
