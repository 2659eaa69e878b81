package com.elnoren.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the reader remembers outside its database: whether the guide was seen, and the last sync
 * time of each book's notes and bookmarks.
 */
public class RecordUtil {
    private static final String PREFS = "lib_reader_record";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 0 until the guide has been seen.
     */
    public static int getGuideState(Context context) {
        return prefs(context).getInt("guide_state", 0);
    }

    public static void setGuideState(Context context, int state) {
        prefs(context).edit().putInt("guide_state", state).apply();
    }

    public static long getNoteSyncTime(Context context, String bookId) {
        return prefs(context).getLong("note_sync_time_" + bookId, 0);
    }

    public static long getBookmarkSyncTime(Context context, String bookId) {
        return prefs(context).getLong("bookmark_sync_time_" + bookId, 0);
    }
}
