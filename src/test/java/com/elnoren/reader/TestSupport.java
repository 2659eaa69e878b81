/*
 * Helpers for reader tests running under Robolectric. resetSingletons clears the reader's static
 * instances by reflection so each test builds them for its own application. waitFor and await
 * drive the main looper until a condition holds or a LiveData value arrives. shownPosition,
 * shownPage and tap read and touch the pager of an EpubActivity. open starts that screen for a
 * book and waits for its first page, while book and epub build a CBook and a small generated EPUB.
 */
package com.elnoren.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.epub.EpubActivity;
import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.EpubViewModel;
import com.elnoren.reader.epub.PageAdapter;
import com.elnoren.reader.epub.Result;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared by the reader's tests: fresh singletons for each test's application, and waiting for
 * work done off the main thread.
 */
public class TestSupport {

    /**
     * Sets each listed static sInstance field to null. A class or field missing under the listed
     * name makes Class.forName or getDeclaredField throw, so the list has to match those classes.
     */
    public static void resetSingletons() throws Exception {
        String[][] fields = {{"com.elnoren.reader.ReaderRepository", "sInstance"},
                {"com.elnoren.reader.db.CReaderDatabase", "sInstance"},
                {"com.elnoren.reader.epub.db.MarkDao", "sInstance"},
                {"com.elnoren.reader.CReader", "sInstance"},
                {"com.elnoren.reader.NoteSyncManager", "sInstance"},
                {"com.elnoren.reader.BookmarkSyncManager", "sInstance"}};
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            // setAccessible lets the reflective write reach fields that are not public.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The default timeout is 20 s of real time.
        waitFor(condition, 20000);
    }

    /**
     * Runs the main looper (and its clock) until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, while the looper's clock moves 20 ms per round. Each
        // round the condition is checked before the deadline, so a condition that holds is still
        // seen in the round that passes the deadline.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep gives work on other threads time to finish; whatever it posts back is
            // run by the next idleFor.
            Thread.sleep(10);
        }
    }

    /**
     * The first value the LiveData delivers that is not a loading Result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T await(LiveData<T> liveData) throws Exception {
        // One-element arrays let the anonymous observer hand back its result. set tells a
        // delivered null apart from no value yet, which is how await can return null, as for a
        // missing preference.
        final Object[] box = new Object[1];
        final boolean[] set = new boolean[1];
        Observer<T> observer = new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // Values that are not Results are taken as they come; Results are taken unless
                // they are still loading.
                if (!(t instanceof Result) || !((Result<?>) t).isLoading()) {
                    box[0] = t;
                    set[0] = true;
                }
            }
        };
        // observeForever has no lifecycle, so the observer is removed by hand after the wait. It
        // also receives the value already held, if there is one.
        liveData.observeForever(observer);
        waitFor(() -> set[0]);
        liveData.removeObserver(observer);
        return (T) box[0];
    }

    public static EpubViewModel viewModel(EpubActivity activity) {
        // ViewModelProviders.of(activity) uses the activity's own store, so this returns the same
        // instance the screen uses.
        return ViewModelProviders.of(activity).get(EpubViewModel.class);
    }

    public static int shownPosition(EpubActivity activity) {
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        // findFirstVisibleItemPosition returns -1 when no item is laid out.
        return ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * The shown page once the whole book is paged and the page drawn, else null.
     */
    public static EpubPage shownPage(EpubActivity activity) {
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        int position = shownPosition(activity);
        // Returns null until the page count has loaded, and also for -1, a missing adapter or a
        // position past the adapter's items.
        if (!viewModel(activity).getState().isPageCountLoaded() || position < 0 || pager.getAdapter() == null
                || position >= pager.getAdapter().getItemCount()) {
            return null;
        }
        EpubPage page = ((PageAdapter) pager.getAdapter()).getItem(position).getData();
        // Returns the page only once it has both a bitmap and page info.
        return page.getBitmap() != null && page.getPageInfo() != null ? page : null;
    }

    /**
     * A tap on the shown page at a fraction of its width and height.
     */
    public static void tap(EpubActivity activity, float fx, float fy) {
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        // Coordinates are relative to the view at the shown position: fx 0.9 on a 1080-px-wide
        // page gives x 972.
        View page = pager.getLayoutManager().findViewByPosition(shownPosition(activity));
        float x = page.getWidth() * fx;
        float y = page.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms, making a short tap, then 500 ms of looper time lets
        // the click and any scroll it starts run.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens the book in the reading screen as CReader does, with the storage permission, and waits
     * until its shown page is drawn, the whole book paged and the page current.
     */
    public static EpubActivity open(CBook book) throws Exception {
        // Permission is granted before setup, so the screen already has it when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EpubActivity activity = Robolectric.buildActivity(EpubActivity.class,
                CReader.getOpenBookIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        waitFor(() -> shownPage(activity) != null);
        // The shown page becomes the screen's current page 150 ms after it is scrolled to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /**
     * Sets path, title and format only; CReaderTest expects the book's id to equal this path.
     */
    public static CBook book(File file, BookFormat format) {
        CBook book = new CBook();
        book.setPath(file.getPath());
        book.setTitle(file.getName());
        book.setFormat(format);
        return book;
    }

    /**
     * An epub with the given chapters ("第1章" …), each of the given number of long paragraphs.
     */
    public static File epub(String name, int chapters, int paragraphs) throws Exception {
        // The file is written in the app's cache directory, and a later call with the same name
        // overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The three builders collect manifest items, spine entries and navigation points chapter
        // by chapter. They are joined into content.opf and toc.ncx after the loop.
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // container.xml points at OEBPS/content.opf, which is written after the chapters.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int i = 1; i <= chapters; i++) {
                // Chapter i gets id "c"+i and file "c"+i+".xhtml", so chapter 2 is c2 and
                // c2.xhtml. The spine and the nav refer to the chapter by that same id and href.
                items.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\"><navLabel><text>第").append(i).append("章</text></navLabel><content src=\"c")
                        .append(i).append(".xhtml\"/></navPoint>");
                StringBuilder body = new StringBuilder("<html><body><h1>第" + i + "章</h1>");
                for (int k = 1; k <= paragraphs; k++) {
                    // The "Chapter i paragraph k" text lets tests find a page by its content;
                    // BookmarksTest looks for "Chapter 3 paragraph 6".
                    body.append("<p>Chapter ").append(i).append(" paragraph ").append(k)
                            .append(": the quick brown fox jumps over the lazy dog, and the reader turns the page to see what comes next.</p>");
                }
                put(zip, "OEBPS/c" + i + ".xhtml", body.append("</body></html>").toString());
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>" + items
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>" + nav + "</navMap></ncx>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        // UTF-8 keeps the Chinese chapter titles intact.
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }
}
