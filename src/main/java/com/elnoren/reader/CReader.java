/*
 * Holds one process-wide reader instance that stores the host app's callback, HTTP settings and
 * page-flip listeners, and builds the intent that opens a book in EpubActivity. Note, share and
 * user-id calls are forwarded to the callback, so until init supplies a real one they go to an
 * EmptyCallback and do nothing. initHTTP only stores the user agent and cookie handler for later
 * reads through the getters.
 */
package com.elnoren.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.elnoren.reader.http.CookieHandler;
import com.elnoren.reader.epub.EpubActivity;
import com.elnoren.reader.epub.NoteLoadCallback;
import com.elnoren.reader.epub.mark.PageMark;

import java.util.ArrayList;
import java.util.List;

public class CReader {
    private static volatile CReader sInstance;

    /**
     * Intent extra keys; getOpenBookIntent puts the book under ARGS_CBOOK.
     */
    public static final String ARGS_CBOOK = "cBook";
    public static final String ARGS_PAGE_MARK = "pageMark";
    public static final String ARGS_NOTE_ID = "noteId";
    public static final int TAKE_NOTE_REQUEST_CODE = 0;
    public static final int SHARE_REQUEST_CODE = 1;
    public static final int OPEN_NOTE_CODE = 2;

    public static boolean DEVELOP = false;

    private CReaderCallback callback = new EmptyCallback();
    private CookieHandler cookieHandler;
    private String userAgent;
    private List<CReadEventListener> readEventListenerList = new ArrayList<>();

    private CReader() {
    }

    /**
     * Double-checked lazy creation. sInstance is volatile, so a call that reads it without the lock
     * sees the fully constructed reader.
     */
    public static CReader get() {
        if (sInstance == null) {
            synchronized (CReader.class) {
                if (sInstance == null) {
                    sInstance = new CReader();
                }
            }
        }
        return sInstance;
    }

    public void init(@NonNull CReaderCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化http请求需要的参数
     */
    public void initHTTP(String userAgent, CookieHandler cookieHandler) {
        this.userAgent = userAgent;
        this.cookieHandler = cookieHandler;
    }

    public CReaderCallback getCallback() {
        return callback;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public CookieHandler getCookieHandler() {
        return cookieHandler;
    }

    public static Intent getOpenBookIntent(Context context, CBook cBook) {
        Intent intent = null;
        // A null format or any format other than epub, txt or pdzx leaves the intent null, which
        // callers must check.
        if (cBook.getFormat() != null && (cBook.getFormat().isEpub() || cBook.getFormat().isTxt() || cBook.getFormat().isPdzx())) {
            intent = new Intent(context, EpubActivity.class);
            intent.putExtra(ARGS_CBOOK, cBook);
        }
        return intent;
    }

    public static void openBook(Context context, CBook cBook) {
        Intent intent = getOpenBookIntent(context, cBook);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            // A null intent means the format is unsupported, so a short toast is shown instead of
            // starting an activity.
            Toast.makeText(context, "该格式暂不支持", Toast.LENGTH_SHORT).show();
        }
    }

    public void openNote(Activity activity, CBook book, PageMark mark, int code) {
        if (callback != null) {
            callback.openNote(activity, book, mark, code);
        }
    }

    public void share(Activity activity, CBook book, String text, int code) {
        if (callback != null) {
            callback.share(activity, book, text, code);
        }
    }

    public void takeNotes(Activity activity, CBook book, PageMark mark, int code) {
        if (callback != null) {
            callback.takeNotes(activity, book, mark, code);
        }
    }

    public void loadNote(Activity activity, CBook book, PageMark mark, NoteLoadCallback callback) {
        if (this.callback != null) {
            this.callback.loadNote(activity, book, mark, callback);
        }
    }

    public void loadNotes(Activity activity, CBook book, List<PageMark> marks, NoteLoadCallback callback) {
        if (this.callback != null) {
            this.callback.loadNotes(activity, book, marks, callback);
        }
    }

    public void deleteNote(Activity activity, CBook book, PageMark mark) {
        if (callback != null) {
            // No DeleteCallback is passed, so the caller learns nothing about whether the delete
            // succeeded.
            callback.deleteNote(activity, book, mark, null);
        }
    }

    /**
     * 获取用户唯一标识
     */
    public String getUserPuid() {
        if (callback != null) {
            // With the default EmptyCallback this is EmptyCallback.EMPTY; null comes back only
            // when the callback field itself is null.
            return callback.getUserId();
        }
        return null;
    }

    public void addReadEventListener(CReadEventListener listener) {
        // contains uses equals, so adding the same listener twice registers it once and it
        // receives each flip event once.
        if (!readEventListenerList.contains(listener)) {
            readEventListenerList.add(listener);
        }
    }

    public void removeReadEventListener(CReadEventListener listener) {
        readEventListenerList.remove(listener);
    }

    public void sendFlipPageEvent(CBook book, int lastPageIndex, int pageIndex) {
        // Listeners are called in registration order on the calling thread; a listener that adds
        // or removes listeners from onFlipPage changes the list mid-iteration, and the for-each
        // then throws ConcurrentModificationException.
        for (CReadEventListener listener : readEventListenerList) {
            if (listener != null) {
                listener.onFlipPage(book, lastPageIndex, pageIndex);
            }
        }
    }
}
