package com.elnoren.reader;

import android.content.Context;
import android.os.Handler;

import com.elnoren.reader.epub.mark.PageMark;

// Completed by the issue "Sync of notes and bookmarks".
public class NoteSyncManager {
    private static NoteSyncManager sInstance;

    public static synchronized NoteSyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NoteSyncManager();
        }
        return sInstance;
    }

    public void uploadNote(PageMark mark, Handler handler) {
    }

    public void syncNotes(Context context, String syncTime, String bookId, Handler handler) {
    }
}
