/*
 * Owns the reader's SQLite file and hands out one PreferenceDao and one ReadingRecordDao that
 * share this helper. The DAOs open connections through the helper only when one of their methods
 * runs. On first open at version 1, onCreate creates four tables: Preference keyed by userId,
 * ReadingRecord keyed by userId and bookId, and BookMarks and PageMark each keyed by uuid.
 */
package com.elnoren.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's database: preferences and reading records per user, and the marks of MarkDao.
 */
public class CReaderDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "creader.db";
    private static final int DB_VERSION = 1;
    private static CReaderDatabase sInstance;

    /**
     * Field initializers pass this before the constructor body runs. The DAO constructors only
     * store it, so no database is opened here.
     */
    private final PreferenceDao preferenceDao = new PreferenceDao(this);
    private final ReadingRecordDao readingRecordDao = new ReadingRecordDao(this);

    private CReaderDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized lazy singleton on the application context, so every caller shares one helper
     * and the same DAO objects.
     */
    public static synchronized CReaderDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CReaderDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    public PreferenceDao preferenceDao() {
        return preferenceDao;
    }

    public ReadingRecordDao readingRecordDao() {
        return readingRecordDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // userId is the primary key, so a second insert for the same user fails.
        // PreferenceDao.save updates first for this reason.
        db.execSQL("create table Preference(userId TEXT PRIMARY KEY NOT NULL, style INTEGER, textLevel INTEGER,"
                + " brightness INTEGER, fontIdZh TEXT, fontIdEn TEXT)");
        // The composite key allows at most one record per user and book. An insert for an existing
        // pair fails and returns -1.
        db.execSQL("create table ReadingRecord(userId TEXT NOT NULL, bookId TEXT NOT NULL, pageNumber INTEGER,"
                + " pageCount INTEGER, mark TEXT, PRIMARY KEY(userId, bookId))");
        db.execSQL("create table BookMarks(uuid TEXT PRIMARY KEY NOT NULL, userId TEXT, bookId TEXT, fileId INTEGER,"
                + " contentId INTEGER, offset INTEGER, content TEXT, createTime INTEGER, operation INTEGER)");
        db.execSQL("create table PageMark(uuid TEXT PRIMARY KEY NOT NULL, userId TEXT, bookId TEXT, noteId TEXT,"
                + " startFileId INTEGER, startContentId INTEGER, startOffset INTEGER, endFileId INTEGER,"
                + " endContentId INTEGER, endOffset INTEGER, text TEXT, createTime INTEGER, modifyTime INTEGER,"
                + " operation INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
