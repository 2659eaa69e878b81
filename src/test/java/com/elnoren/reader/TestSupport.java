package com.elnoren.reader;

import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.os.Looper;

import com.elnoren.reader.epub.Result;

import java.util.concurrent.Callable;

/**
 * Shared by the reader's tests: fresh singletons for each test's application, and waiting for
 * work done off the main thread.
 */
public class TestSupport {

    public static void resetSingletons() throws Exception {
        String[][] fields = {{"com.elnoren.reader.ReaderRepository", "sInstance"},
                {"com.elnoren.reader.db.CReaderDatabase", "sInstance"},
                {"com.elnoren.reader.epub.db.MarkDao", "sInstance"},
                {"com.elnoren.reader.CReader", "sInstance"}};
        for (String[] f : fields) {
            try {
                java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException e) {
                // not compiled yet
            }
        }
    }

    /**
     * Idles the main looper until the condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * The first value the LiveData delivers that is not a loading Result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T await(LiveData<T> liveData) throws Exception {
        final Object[] box = new Object[1];
        final boolean[] set = new boolean[1];
        Observer<T> observer = new Observer<T>() {
            @Override
            public void onChanged(T t) {
                if (!(t instanceof Result) || !((Result<?>) t).isLoading()) {
                    box[0] = t;
                    set[0] = true;
                }
            }
        };
        liveData.observeForever(observer);
        waitFor(() -> set[0]);
        liveData.removeObserver(observer);
        return (T) box[0];
    }
}
