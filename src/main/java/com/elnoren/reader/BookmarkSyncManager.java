package com.elnoren.reader;

import android.content.Context;
import android.os.Handler;

import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.util.RecordUtil;

/**
 * Keeps the user's bookmarks in step with the bookmark server.
 */
public class BookmarkSyncManager {
    private static BookmarkSyncManager sInstance;
    private final Context context;

    private BookmarkSyncManager(Context context) {
        this.context = context;
    }

    public static synchronized BookmarkSyncManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the shared manager from holding on to an activity.
            sInstance = new BookmarkSyncManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Uploads an added or deleted bookmark; an added one is reported with arg1 0.
     */
    public void uploadBookmark(BookMarks bookMarks, Handler handler) {
        // A deletion is sent as an ordinary upload, flagged by its operation. It is never reported
        // back to the handler.
        SyncHttp.upload(context, "bookmarks", bookMarks.getUserId(), bookMarks,
                bookMarks.getOperation() == BookMarks.OPERATION.DELETE.ordinal(), handler);
    }

    /**
     * Merges the bookmarks changed on the server since syncTime; reported with arg1 3.
     */
    public void syncBookmarks(final Context context, String syncTime, final String bookId, Handler handler) {
        // The context passed in is used for storing and recording the time, not the field.
        SyncHttp.sync(context, "bookmarks", syncTime, bookId, BookMarks.class, new SyncHttp.Merge<BookMarks>() {
            @Override
            public void save(BookMarks mark) {
                // Each bookmark the server sends is stored locally through MarkDao.
                MarkDao.getInstance(context).saveBookMarks(mark);
            }

            @Override
            public void setSyncTime(long time) {
                // The time is kept per book, so the next sync for this book asks only for later
                // changes.
                RecordUtil.setBookmarkSyncTime(context, bookId, time);
            }
        }, new BookMarks(), handler);
    }
}
