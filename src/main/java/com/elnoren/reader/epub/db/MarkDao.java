/*
 * Reads and writes bookmarks and page marks in the BookMarks and PageMark tables, with one column
 * per model field of the same name. A save first updates the row with the same uuid and inserts
 * only when no row matched. Deleting is a save with operation DELETE. Both list queries leave out
 * such rows and sort by createTime. All calls share one instance and one CReaderDatabase, created
 * on first use.
 */
package com.elnoren.reader.epub.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.reader.db.CReaderDatabase;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.mark.PageMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks and page marks per user and book, keyed by uuid. A delete is an update to operation
 * DELETE: the row stays for sync and is left out of the lists.
 */
public class MarkDao {
    /**
     * Created once, inside the class lock held by getInstance.
     */
    private static MarkDao sInstance;
    private final CReaderDatabase database;

    private MarkDao(Context context) {
        database = CReaderDatabase.getInstance(context);
    }

    public static synchronized MarkDao getInstance(Context context) {
        if (sInstance == null) {
            // Uses the application context, so the singleton does not hold on to an Activity.
            sInstance = new MarkDao(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Every read and write in this class goes through this.
     */
    private SQLiteDatabase db() {
        return database.getWritableDatabase();
    }

    private static ContentValues values(BookMarks b) {
        ContentValues cv = new ContentValues();
        // The uuid is written too, so an update rewrites it with the same value it matched on.
        cv.put("uuid", b.getUuid());
        cv.put("userId", b.getUserId());
        cv.put("bookId", b.getBookId());
        cv.put("fileId", b.getFileId());
        cv.put("contentId", b.getContentId());
        cv.put("offset", b.getOffset());
        cv.put("content", b.getContent());
        cv.put("createTime", b.getCreateTime());
        cv.put("operation", b.getOperation());
        return cv;
    }

    public long insertBookMarks(BookMarks b) {
        // SQLiteDatabase.insert gives the new row ID, or -1 on failure.
        return db().insert("BookMarks", null, values(b));
    }

    public int updateBookMarks(BookMarks b) {
        // Gives the number of rows whose uuid matched, 0 when the bookmark is new.
        return db().update("BookMarks", values(b), "uuid=?", new String[]{b.getUuid()});
    }

    /**
     * Updates the bookmark with its uuid, or inserts it.
     */
    public int saveBookMarks(BookMarks b) {
        int rows = updateBookMarks(b);
        // A known uuid returns the update count, for example 1. A new uuid falls through to
        // insert: a row ID above 0 gives 1, and -1 gives 0.
        return rows > 0 ? rows : (insertBookMarks(b) > 0 ? 1 : 0);
    }

    /**
     * The user's bookmarks in the book, oldest first, deleted ones left out.
     */
    public List<BookMarks> getBookMarks(String userId, String bookId) {
        List<BookMarks> list = new ArrayList<>();
        // DELETE is stored as its ordinal and passed as a string, because selection arguments are
        // strings.
        Cursor c = db().query("BookMarks", null, "userId=? and bookId=? and operation!=?",
                new String[]{userId, bookId, String.valueOf(BookMarks.OPERATION.DELETE.ordinal())},
                null, null, "createTime asc");
        // The finally block closes the cursor even if reading a column throws.
        try {
            while (c.moveToNext()) {
                BookMarks b = new BookMarks();
                b.setUuid(c.getString(c.getColumnIndex("uuid")));
                b.setUserId(c.getString(c.getColumnIndex("userId")));
                b.setBookId(c.getString(c.getColumnIndex("bookId")));
                b.setFileId(c.getInt(c.getColumnIndex("fileId")));
                b.setContentId(c.getInt(c.getColumnIndex("contentId")));
                b.setOffset(c.getInt(c.getColumnIndex("offset")));
                b.setContent(c.getString(c.getColumnIndex("content")));
                b.setCreateTime(c.getLong(c.getColumnIndex("createTime")));
                b.setOperation(c.getInt(c.getColumnIndex("operation")));
                list.add(b);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Same mapping as for bookmarks, with the note id, the start and end places and modifyTime
     * added.
     */
    private static ContentValues values(PageMark m) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", m.getUuid());
        cv.put("userId", m.getUserId());
        cv.put("bookId", m.getBookId());
        cv.put("noteId", m.getNoteId());
        cv.put("startFileId", m.getStartFileId());
        cv.put("startContentId", m.getStartContentId());
        cv.put("startOffset", m.getStartOffset());
        cv.put("endFileId", m.getEndFileId());
        cv.put("endContentId", m.getEndContentId());
        cv.put("endOffset", m.getEndOffset());
        cv.put("text", m.getText());
        cv.put("createTime", m.getCreateTime());
        cv.put("modifyTime", m.getModifyTime());
        cv.put("operation", m.getOperation());
        return cv;
    }

    public long insertPageMark(PageMark m) {
        return db().insert("PageMark", null, values(m));
    }

    public int updatePageMark(PageMark m) {
        return db().update("PageMark", values(m), "uuid=?", new String[]{m.getUuid()});
    }

    /**
     * Updates the page mark with its uuid, or inserts it.
     */
    public int savePageMark(PageMark m) {
        int rows = updatePageMark(m);
        // Same update-then-insert pattern as saveBookMarks.
        return rows > 0 ? rows : (insertPageMark(m) > 0 ? 1 : 0);
    }

    /**
     * The user's page marks in the book, oldest first, deleted ones left out.
     */
    public List<PageMark> getPageMarks(String userId, String bookId) {
        List<PageMark> list = new ArrayList<>();
        // Filters and sorts the same way as getBookMarks.
        Cursor c = db().query("PageMark", null, "userId=? and bookId=? and operation!=?",
                new String[]{userId, bookId, String.valueOf(PageMark.OPERATION.DELETE.ordinal())},
                null, null, "createTime asc");
        try {
            while (c.moveToNext()) {
                PageMark m = new PageMark();
                m.setUuid(c.getString(c.getColumnIndex("uuid")));
                m.setUserId(c.getString(c.getColumnIndex("userId")));
                m.setBookId(c.getString(c.getColumnIndex("bookId")));
                m.setNoteId(c.getString(c.getColumnIndex("noteId")));
                m.setStartFileId(c.getInt(c.getColumnIndex("startFileId")));
                m.setStartContentId(c.getInt(c.getColumnIndex("startContentId")));
                m.setStartOffset(c.getInt(c.getColumnIndex("startOffset")));
                m.setEndFileId(c.getInt(c.getColumnIndex("endFileId")));
                m.setEndContentId(c.getInt(c.getColumnIndex("endContentId")));
                m.setEndOffset(c.getInt(c.getColumnIndex("endOffset")));
                m.setText(c.getString(c.getColumnIndex("text")));
                m.setCreateTime(c.getLong(c.getColumnIndex("createTime")));
                m.setModifyTime(c.getLong(c.getColumnIndex("modifyTime")));
                m.setOperation(c.getInt(c.getColumnIndex("operation")));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
