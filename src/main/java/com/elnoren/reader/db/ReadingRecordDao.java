/*
 * Reads and writes the ReadingRecord table of CReaderDatabase, one row per user and book. find
 * reads a row, and observe runs find on the AsyncOperation thread through DaoSupport. There is no
 * save here, so callers pick insert for a new pair or update for an existing one. Insert on an
 * existing pair fails with -1.
 */
package com.elnoren.reader.db;

import android.arch.lifecycle.LiveData;
import android.content.ContentValues;
import android.database.Cursor;

import com.elnoren.reader.epub.AsyncOperation;
import com.elnoren.reader.epub.Result;

/**
 * Reading records, one per user and book.
 */
public class ReadingRecordDao {
    private final CReaderDatabase database;

    ReadingRecordDao(CReaderDatabase database) {
        this.database = database;
    }

    /**
     * Delivers the stored row, or null, read off the main thread.
     */
    public LiveData<ReadingRecord> observe(final String userId, final String bookId) {
        return DaoSupport.observe(new AsyncOperation<Void, ReadingRecord>() {
            @Override
            protected Result<ReadingRecord> doInBackground(Void params) {
                // Queued on the single operation thread behind any earlier operations.
                return Result.success(find(userId, bookId));
            }
        });
    }

    public ReadingRecord find(String userId, String bookId) {
        // Both userId and bookId must match; the composite key allows at most one row.
        Cursor cursor = database.getReadableDatabase().query("ReadingRecord", null, "userId=? and bookId=?",
                new String[]{userId, bookId}, null, null, null);
        try {
            // With no match the method returns null, and finally still closes the cursor.
            if (!cursor.moveToNext()) {
                return null;
            }
            ReadingRecord r = new ReadingRecord();
            // Columns are read by name, so these strings must match the schema.
            r.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
            r.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
            r.setPageNumber(cursor.getInt(cursor.getColumnIndex("pageNumber")));
            r.setPageCount(cursor.getInt(cursor.getColumnIndex("pageCount")));
            r.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            return r;
        } finally {
            cursor.close();
        }
    }

    /**
     * Carries both key columns, so update rewrites them with the same values it matched on.
     */
    private static ContentValues values(ReadingRecord r) {
        ContentValues cv = new ContentValues();
        cv.put("userId", r.getUserId());
        cv.put("bookId", r.getBookId());
        cv.put("pageNumber", r.getPageNumber());
        cv.put("pageCount", r.getPageCount());
        cv.put("mark", r.getMark());
        return cv;
    }

    /**
     * The new row id, -1 on failure.
     */
    public long insert(ReadingRecord r) {
        return database.getWritableDatabase().insert("ReadingRecord", null, values(r));
    }

    /**
     * The number of rows changed.
     */
    public int update(ReadingRecord r) {
        // Returns 0 when no row exists for the pair; the caller must then insert.
        return database.getWritableDatabase().update("ReadingRecord", values(r), "userId=? and bookId=?",
                new String[]{r.getUserId(), r.getBookId()});
    }
}
