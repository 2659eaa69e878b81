/*
 * Creates and opens the schedule SQLite database through one shared helper bound to the
 * application context. On first open at version 1, onCreate builds both tables. onUpgrade leaves
 * existing tables as they are.
 */
package com.elnoren.mobile.mobileoa.schedule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The schedule database: ScheduleTable and LabelTable. Rows written while nobody is signed in keep
 * the account column's default.
 */
public class ScheduleDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "schedule.db";
    private static final int DB_VERSION = 1;
    /**
     * Shared helper created lazily by getInstance. The public constructor can still build separate
     * helpers on the same file.
     */
    private static ScheduleDbHelper instance = null;

    public ScheduleDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls create a single helper. Keeping the application
     * context stops the singleton from holding an Activity alive.
     */
    public static synchronized ScheduleDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduleDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names such as creattime, lable and lableId are spelled exactly as here, and
        // readers must match them. AUTOINCREMENT keeps ids of deleted rows from being handed out
        // again.
        db.execSQL("create table ScheduleTable(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT,"
                + " priority INTEGER, priorityname TEXT, remindtime INTEGER, creattime INTEGER, happentime INTEGER,"
                + " remindState INTEGER, donestate INTEGER, lable TEXT, lableId INTEGER, readstate INTEGER,"
                + " orderposition INTEGER, typefrom INTEGER, attContent TEXT, account TEXT DEFAULT '')");
        db.execSQL("create table LabelTable(id INTEGER PRIMARY KEY AUTOINCREMENT, labelname TEXT,"
                + " creattime INTEGER, account TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
