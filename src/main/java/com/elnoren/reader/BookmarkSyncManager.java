package com.elnoren.reader;

import android.content.Context;
import android.os.Handler;

import com.elnoren.reader.epub.mark.BookMarks;

// Completed by the issue "Sync of notes and bookmarks".
public class BookmarkSyncManager {
    private static BookmarkSyncManager sInstance;

    public static synchronized BookmarkSyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarkSyncManager();
        }
        return sInstance;
    }

    public void uploadBookmark(BookMarks bookMarks, Handler handler) {
    }

    public void syncBookmarks(Context context, String syncTime, String bookId, Handler handler) {
    }
}
