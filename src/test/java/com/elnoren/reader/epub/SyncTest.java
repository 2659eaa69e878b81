/*
 * Tests bookmark and note synchronisation against a local MarkServer that each test starts on its
 * own port; the server URL reaches the reader through a system property, and initHTTP with a
 * cookie provider enables syncing. Assertions compare the rows in MarkDao, the lists the server
 * returns from its sync endpoints, and the lists shown in the activity. tearDown stops the server
 * and clears the property, so no later test reaches a stopped server.
 */
package com.elnoren.reader.epub;

import static com.elnoren.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.elnoren.reader.BookFormat;
import com.elnoren.reader.BookmarkSyncManager;
import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.NoteSyncManager;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderStart;
import com.elnoren.reader.TestSupport;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.server.MarkServer;
import com.elnoren.reader.util.RecordUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    private MarkServer server;
    private CBook book;
    private MarkDao dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Port 0 lets the operating system choose a free port; getUrl then reports the actual
        // address.
        server = new MarkServer(0);
        server.start();
        System.setProperty("elnoren.sync.url", server.getUrl());
        CReader.get().init(new ReaderStart.HostCallback());
        CReader.get().initHTTP("reader-test", url -> "session=reader");
        book = TestSupport.book(epub("sync.epub", 2, 12), BookFormat.EPUB);
        dao = MarkDao.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The offline test stops the server itself and sets it to null.
        if (server != null) {
            server.stop();
        }
        System.clearProperty("elnoren.sync.url");
    }

    private JsonArray onServer(String kind) throws Exception {
        // The book id is URL-encoded because it is placed in a query string; the response's "list"
        // array is returned.
        URL url = new URL(server.getUrl() + "/" + kind + "/sync?userId=reader&bookId=" + URLEncoder.encode(book.getId(), "UTF-8") + "&since=");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("list");
        }
    }

    private List<BookMarks> bookMarks() {
        return dao.getBookMarks("reader", book.getId());
    }

    private List<PageMark> pageMarks() {
        return dao.getPageMarks("reader", book.getId());
    }

    /**
     * The toolbar's bookmark popup: adds a bookmark on the shown page, or deletes its bookmark.
     */
    private static void popup(EpubActivity activity) {
        activity.findViewById(R.id.ib_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.markTv).performClick();
    }

    private PageMark mark(String uuid, String text) {
        PageMark m = new PageMark();
        m.setUuid(uuid);
        m.setUserId("reader");
        m.setBookId(book.getId());
        m.setText(text);
        m.setEndOffset(5);
        return m;
    }

    /**
     * The host answers a note request: the page mark comes back with its note id.
     */
    private void noteFromHost(EpubActivity activity, PageMark mark) {
        // Fakes the host's answer to a note request, as the activity receives it with the
        // take-note request code.
        shadowOf(activity).callOnActivityResult(CReader.TAKE_NOTE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("noteId", "n1").putExtra("pageMark", mark).putExtra("cBook", book));
    }

    @Test
    public void addedAndDeletedMarksAreUploaded() throws Exception {
        EpubActivity activity = open(book);
        popup(activity);
        noteFromHost(activity, mark("p1", "quick"));
        int modify = PageMark.OPERATION.MODIFY.ordinal();
        // Both local rows must move to the MODIFY operation, and the server must then hold the
        // same bookmark uuid and the note id.
        waitFor(() -> !bookMarks().isEmpty() && bookMarks().get(0).getOperation() == modify
                && !pageMarks().isEmpty() && pageMarks().get(0).getOperation() == modify);
        assertEquals(bookMarks().get(0).getUuid(), onServer("bookmarks").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals("n1", onServer("notes").get(0).getAsJsonObject().get("noteId").getAsString());

        // On a page that already has a bookmark the popup deletes it; the note is removed through
        // the drawer's confirm dialog.
        popup(activity);
        DashView dash = activity.findViewById(R.id.dash_view);
        dash.getAdapter().getView(0, null, dash).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        int delete = PageMark.OPERATION.DELETE.ordinal();
        // Deletions reach the server as entries whose operation is DELETE, while the local rows
        // disappear.
        waitFor(() -> onServer("bookmarks").get(0).getAsJsonObject().get("operation").getAsInt() == delete
                && onServer("notes").get(0).getAsJsonObject().get("operation").getAsInt() == delete);
        waitFor(() -> dash.getAdapter().getCount() == 0);
        assertTrue(bookMarks().isEmpty());
        assertTrue(pageMarks().isEmpty());
    }

    @Test
    public void openingFetchesWhatAnotherDeviceUploadedSinceTheLastSync() throws Exception {
        Handler handler = new Handler();
        BookMarks remote = new BookMarks();
        remote.setUuid("b1");
        remote.setUserId("reader");
        remote.setBookId(book.getId());
        remote.setContent("from the other device");
        BookMarks others = new BookMarks();
        others.setUuid("b2");
        others.setUserId("other");
        others.setBookId(book.getId());
        // One bookmark belongs to user "other"; the server lists for "reader" then hold only one
        // bookmark and one note.
        BookmarkSyncManager.getInstance(RuntimeEnvironment.getApplication()).uploadBookmark(others, handler);
        BookmarkSyncManager.getInstance(RuntimeEnvironment.getApplication()).uploadBookmark(remote, handler);
        NoteSyncManager.getInstance(RuntimeEnvironment.getApplication()).uploadNote(mark("p2", "remote note"), handler);
        waitFor(() -> onServer("bookmarks").size() == 1 && onServer("notes").size() == 1);

        EpubActivity activity = open(book);
        DashView dash = activity.findViewById(R.id.dash_view);
        BookmarkView bookmarks = activity.findViewById(R.id.bookmark_view);
        // Opening the book must pull both marks into the drawer and the bookmark list and record a
        // sync time for each kind.
        waitFor(() -> dash.getAdapter().getCount() == 1 && bookmarks.getMarkList().size() == 1);
        assertEquals("from the other device", bookmarks.getMarkList().get(0).getContent());
        long time = RecordUtil.getBookmarkSyncTime(activity, book.getId());
        assertTrue(time > 0 && RecordUtil.getNoteSyncTime(activity, book.getId()) > 0);

        // The local row is changed after the last sync; on the next opening the sync time must
        // advance and the local content must stay.
        BookMarks local = bookMarks().get(0);
        local.setContent("changed here");
        dao.updateBookMarks(local);
        activity.finish();
        EpubActivity again = open(book);
        waitFor(() -> RecordUtil.getBookmarkSyncTime(again, book.getId()) > time);
        assertEquals("changed here", bookMarks().get(0).getContent());

        again.finish();
        // Re-initialising as user "other" must show only that user's bookmark, b2.
        CReader.get().init(new ReaderStart.HostCallback() {
            @Override
            public String getUserId() {
                return "other";
            }
        });
        BookmarkView theirs = open(book).findViewById(R.id.bookmark_view);
        waitFor(() -> theirs.getMarkList().size() == 1);
        assertEquals("b2", theirs.getMarkList().get(0).getUuid());
    }

    @Test
    public void withSyncOffOrNoServerTheMarksStayLocal() throws Exception {
        // Without initHTTP, syncing is off: the bookmark is stored locally, and after a short wait
        // the server has received nothing.
        TestSupport.resetSingletons();
        CReader.get().init(new ReaderStart.HostCallback());
        EpubActivity activity = open(book);
        popup(activity);
        assertEquals(1, bookMarks().size());
        Thread.sleep(300);
        assertEquals(0, onServer("bookmarks").size());
        activity.finish();

        // Syncing is now on but the server is gone, so the note is kept locally and both rows stay
        // in the DEFAULT operation.
        CReader.get().initHTTP("reader-test", url -> "session=reader");
        server.stop();
        server = null;
        EpubActivity again = open(book);
        noteFromHost(again, mark("p3", "offline"));
        Thread.sleep(500);
        BookmarkView list = again.findViewById(R.id.bookmark_view);
        waitFor(() -> pageMarks().size() == 1 && list.getMarkList().size() == 1);
        assertEquals(PageMark.OPERATION.DEFAULT.ordinal(), pageMarks().get(0).getOperation());
        assertEquals(PageMark.OPERATION.DEFAULT.ordinal(), bookMarks().get(0).getOperation());
    }
}
