/*
 * Starts the reader the way a host app would, for the book file named by the "book" system
 * property, and reports on the console what it shows. It grants storage permission, initialises
 * CReader with HostCallback, builds a CBook from the file, lets CReader.openBook produce the
 * intent and launches EpubActivity from it. It then waits until a page is drawn, a message shows
 * or the screen finishes. On success it prints the title and the shown page, turns one page with a
 * tap on the right when a next page exists, and saves a PNG of the window.
 */
package com.elnoren.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnoren.reader.epub.EpubActivity;
import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.PageAdapter;
import com.elnoren.reader.epub.mark.PageMark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The reader started as a host app starts it (not a test):
 * mvn -q test -Dtest=ReaderStart -Dbook=path/to/book.epub [-Dshot=reader.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {

    /**
     * The host's side: a signed-in user, and pdzx books unzipped where the reader asks.
     */
    public static class HostCallback extends EmptyCallback {
        /**
         * Fixed user id; the bookmarks BookmarksTest stores are made for this same user so that
         * they show.
         */
        @Override
        public String getUserId() {
            return "reader";
        }

        /**
         * Only prints the marked text; the request code is not used.
         */
        @Override
        public void takeNotes(Activity activity, CBook book, PageMark mark, int code) {
            System.out.println("take notes: " + mark.getText());
        }

        @Override
        public void share(Activity activity, CBook book, String text, int code) {
            System.out.println("share: " + text);
        }

        @Override
        public boolean unzipPdzx(Application context, File pdzxFile, File targetDir) throws Throwable {
            // Copies every file entry of the pdzx zip under targetDir at its entry path,
            // overwriting files already there, and returns true once all entries are copied. Any
            // I/O error is thrown to the caller.
            try (ZipFile zip = new ZipFile(pdzxFile)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    File out = new File(targetDir, entry.getName());
                    if (!entry.isDirectory()) {
                        // Directory entries are skipped, and parent folders are made from each
                        // file's own path, so archives without directory entries still extract.
                        out.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            return true;
        }
    }

    @Test
    public void run() throws Exception {
        String path = System.getProperty("book");
        if (path == null) {
            throw new IllegalArgumentException("give the book: -Dbook=path");
        }
        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted before the book is opened.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CReader.get().init(new HostCallback());
        CBook book = new CBook();
        File file = new File(path).getAbsoluteFile();
        book.setPath(file.getPath());
        book.setTitle(file.getName());
        // The format is looked up by the extension with its dot: "book.epub" gives ".epub". A name
        // without a dot gives lastIndexOf -1, which is clamped to 0, so the whole name is passed.
        book.setFormat(BookFormat.get(file.getName().substring(Math.max(0, file.getName().lastIndexOf('.')))));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CReader.openBook(host, book);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // A null intent means openBook refused the format and showed a toast instead of starting
        // the screen.
        if (intent == null) {
            System.out.println("could not open: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        EpubActivity activity = Robolectric.buildActivity(EpubActivity.class, intent).setup().get();
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        TextView message = activity.findViewById(R.id.tv_message);
        // Waits up to 60 s of real time for the first of three outcomes: a drawn page of a fully
        // paged book, the message view shown, or the activity finishing.
        TestSupport.waitFor(() -> TestSupport.shownPage(activity) != null || message.getVisibility() == View.VISIBLE
                || activity.isFinishing(), 60000);
        if (activity.isFinishing()) {
            System.out.println("could not open: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        if (message.getVisibility() == View.VISIBLE) {
            System.out.println("could not open: " + message.getText());
            return;
        }
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());
        print(activity, pager);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
        // The page is turned only when a next page exists; a one-page book at position 0 is left
        // as it is.
        if (position + 1 < pager.getAdapter().getItemCount()) {
            // A tap at 90% of the width and half the height. The wait then needs both a new first
            // visible position and that page drawn.
            TestSupport.tap(activity, 0.9f, 0.5f);
            TestSupport.waitFor(() -> ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition() != position
                    && TestSupport.shownPage(activity) != null, 10000);
            System.out.println("-- turned a page --");
            print(activity, pager);
        }
        View root = activity.getWindow().getDecorView();
        // Draws the whole decor view into an ARGB_8888 bitmap; the class's native graphics mode
        // makes the drawing produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The "shot" property sets the output file, with target/reader.png as the default.
        File png = new File(System.getProperty("shot", "target/reader.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Expects a drawn page, which the callers have waited for. The 0-based position is printed as
     * 1-based, so position 0 prints "page 1 of N".
     */
    private static void print(EpubActivity activity, RecyclerView pager) {
        PageAdapter adapter = (PageAdapter) pager.getAdapter();
        EpubPage page = TestSupport.shownPage(activity);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
        System.out.println("page " + (position + 1) + " of " + adapter.getItemCount());
        System.out.println(page.getPageInfo().text);
    }
}
