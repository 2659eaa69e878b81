package com.elnoren.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnoren.reader.CReader;

/**
 * What the reader remembers outside its database: whether the guide was seen, and the last sync
 * time of each book's notes and bookmarks for the signed-in user.
 */
public class RecordUtil {
    private static final String PREFS = "lib_reader_record";

    private static SharedPreferences prefs(Context context) {
        // One private preferences file holds every record.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String syncKey(String kind, String bookId) {
        // The key holds the user's puid and the book id, so each user and book keeps its own time.
        return kind + "_sync_time_" + CReader.get().getUserPuid() + "_" + bookId;
    }

    /**
     * 0 until the guide has been seen.
     */
    public static int getGuideState(Context context) {
        return prefs(context).getInt("guide_state", 0);
    }

    public static void setGuideState(Context context, int state) {
        // apply writes in the background; a read right after still sees the new value.
        prefs(context).edit().putInt("guide_state", state).apply();
    }

    public static long getNoteSyncTime(Context context, String bookId) {
        // 0 when this user has never synced this book.
        return prefs(context).getLong(syncKey("note", bookId), 0);
    }

    public static void setNoteSyncTime(Context context, String bookId, long time) {
        prefs(context).edit().putLong(syncKey("note", bookId), time).apply();
    }

    public static long getBookmarkSyncTime(Context context, String bookId) {
        return prefs(context).getLong(syncKey("bookmark", bookId), 0);
    }

    public static void setBookmarkSyncTime(Context context, String bookId, long time) {
        prefs(context).edit().putLong(syncKey("bookmark", bookId), time).apply();
    }
}
