/*
 * Reads and writes the Preference table of CReaderDatabase. find reads one row by userId, and
 * observe runs find on the AsyncOperation thread through DaoSupport. insert and update share one
 * ContentValues mapping, and save combines them into an upsert.
 */
package com.elnoren.reader.db;

import android.arch.lifecycle.LiveData;
import android.content.ContentValues;
import android.database.Cursor;

import com.elnoren.reader.epub.AsyncOperation;
import com.elnoren.reader.epub.Result;

/**
 * Preference rows, one per user.
 */
public class PreferenceDao {
    private final CReaderDatabase database;

    PreferenceDao(CReaderDatabase database) {
        this.database = database;
    }

    /**
     * Delivers the stored row, or null, read off the main thread.
     */
    public LiveData<Preference> observe(final String userId) {
        return DaoSupport.observe(new AsyncOperation<Void, Preference>() {
            @Override
            protected Result<Preference> doInBackground(Void params) {
                // Runs on the single operation thread, so this read waits behind earlier queued
                // writes.
                return Result.success(find(userId));
            }
        });
    }

    public Preference find(String userId) {
        // Opens the connection through the shared helper; all columns are read, matched by userId.
        Cursor cursor = database.getReadableDatabase().query("Preference", null, "userId=?",
                new String[]{userId}, null, null, null);
        try {
            // A fresh cursor sits before the first row. With no match the method returns null, and
            // finally still closes the cursor.
            if (!cursor.moveToNext()) {
                return null;
            }
            Preference p = new Preference();
            // Columns are looked up by name, so the schema's column names and these strings must
            // stay equal.
            p.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
            p.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
            p.setTextLevel(cursor.getInt(cursor.getColumnIndex("textLevel")));
            p.setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")));
            p.setFontId_ZH(cursor.getString(cursor.getColumnIndex("fontIdZh")));
            p.setFontId_EN(cursor.getString(cursor.getColumnIndex("fontIdEn")));
            return p;
        } finally {
            cursor.close();
        }
    }

    /**
     * Includes userId, so update rewrites the key with the same value it matched on.
     */
    private static ContentValues values(Preference p) {
        ContentValues cv = new ContentValues();
        cv.put("userId", p.getUserId());
        cv.put("style", p.getStyle());
        cv.put("textLevel", p.getTextLevel());
        cv.put("brightness", p.getBrightness());
        cv.put("fontIdZh", p.getFontId_ZH());
        cv.put("fontIdEn", p.getFontId_EN());
        return cv;
    }

    /**
     * The new row id, -1 on failure.
     */
    public long insert(Preference p) {
        return database.getWritableDatabase().insert("Preference", null, values(p));
    }

    /**
     * The number of rows changed.
     */
    public int update(Preference p) {
        return database.getWritableDatabase().update("Preference", values(p), "userId=?", new String[]{p.getUserId()});
    }

    /**
     * Updates the user's row, or inserts it; the number of rows written.
     */
    public int save(Preference p) {
        // Tries update first because insert fails on an existing key. For a new user, update
        // changes 0 rows, insert returns a row id such as 1, and save returns 1. Later saves
        // update 1 row and return 1. If both fail, the result is 0.
        int rows = update(p);
        return rows > 0 ? rows : (insert(p) > 0 ? 1 : 0);
    }
}
