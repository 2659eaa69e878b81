package com.elnoren.reader;

import android.content.Context;
import android.os.Handler;

import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.util.RecordUtil;

/**
 * Keeps the user's page marks (notes) in step with the note server.
 */
public class NoteSyncManager {
    private static NoteSyncManager sInstance;
    private final Context context;

    private NoteSyncManager(Context context) {
        this.context = context;
    }

    public static synchronized NoteSyncManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the shared manager from holding on to an activity.
            sInstance = new NoteSyncManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Uploads an added or deleted page mark; an added one is reported with arg1 0.
     */
    public void uploadNote(PageMark mark, Handler handler) {
        // A deletion is sent as an ordinary upload, flagged by its operation. It is never reported
        // back to the handler.
        SyncHttp.upload(context, "notes", mark.getUserId(), mark,
                mark.getOperation() == PageMark.OPERATION.DELETE.ordinal(), handler);
    }

    /**
     * Merges the page marks changed on the server since syncTime; reported with arg1 3.
     */
    public void syncNotes(final Context context, String syncTime, final String bookId, Handler handler) {
        // The context passed in is used for storing and recording the time, not the field.
        SyncHttp.sync(context, "notes", syncTime, bookId, PageMark.class, new SyncHttp.Merge<PageMark>() {
            @Override
            public void save(PageMark mark) {
                // Each page mark the server sends is stored locally through MarkDao.
                MarkDao.getInstance(context).savePageMark(mark);
            }

            @Override
            public void setSyncTime(long time) {
                // The time is kept per book, so the next sync for this book asks only for later
                // changes.
                RecordUtil.setNoteSyncTime(context, bookId, time);
            }
        }, new PageMark(), handler);
    }
}
