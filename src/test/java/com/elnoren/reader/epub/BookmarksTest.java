/*
 * Drives bookmarks in the reading screen end to end on a generated three-chapter EPUB, with native
 * graphics so drawn pixels can be checked. Each test resets the singletons and initialises CReader
 * with the host callback, whose user is "reader". Bookmarks are added and deleted through the menu
 * popup and by pulling the page down, and listed, followed and deleted from the navigation drawer.
 * They are also checked to persist across reopening for the same user and to stay hidden from
 * another user. The on-screen flag is found by scanning the top of the page container for the flag
 * colour.
 */
package com.elnoren.reader.epub;

import static com.elnoren.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.reader.BookFormat;
import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderStart;
import com.elnoren.reader.TestSupport;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.BookMarks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // CReader is reset first, so init sets the callback on a fresh instance.
        CReader.get().init(new ReaderStart.HostCallback());
    }

    private static CBook book() throws Exception {
        // Three chapters of 12 paragraphs each, rewritten under the same file name by every call.
        return TestSupport.book(epub("marks.epub", 3, 12), BookFormat.EPUB);
    }

    private static BookmarkView list(EpubActivity a) {
        return a.findViewById(R.id.bookmark_view);
    }

    /**
     * Whether the screen shows a bookmark on the shown page: the page's flag or the header's icon,
     * both drawn in the flag's colour at the top.
     */
    private static boolean flag(EpubActivity a) {
        View screen = a.findViewById(R.id.page_container);
        // Only the top eighth is drawn: a 1920-px-high container gives a 240-px strip.
        Bitmap top = Bitmap.createBitmap(screen.getWidth(), screen.getHeight() / 8, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(top));
        int[] pixels = new int[top.getWidth() * top.getHeight()];
        top.getPixels(pixels, 0, top.getWidth(), 0, 0, top.getWidth(), top.getHeight());
        int red = a.getResources().getColor(R.color.lib_reader_bookmark_flag);
        for (int pixel : pixels) {
            // One pixel that exactly matches the flag colour is enough to count as a shown flag.
            if (pixel == red) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the popup of the menu button, checks its text and taps it; the toast follows.
     */
    private static void popup(EpubActivity a, int text, int toast) throws Exception {
        // The item's text is checked before the click, so the test confirms whether the popup
        // offers add or delete for the page's current state.
        a.findViewById(R.id.ib_right).performClick();
        TextView item = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.markTv);
        assertEquals(a.getString(text), item.getText().toString());
        item.performClick();
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuPopupAddsAndDeletesTheBookmarkOfThePage() throws Exception {
        EpubActivity a = open(book());
        // Moves to the second page, position 1, before bookmarking.
        tap(a, 0.9f, 0.5f);
        waitFor(() -> shownPosition(a) == 1 && shownPage(a) != null);
        popup(a, R.string.lib_reader_menu_add_bookmark, R.string.lib_reader_add_success);
        waitFor(() -> list(a).getMarkList().size() == 1 && flag(a));
        BookMarks b = list(a).getMarkList().get(0);
        // The stored mark has the same contentId as the shown page's bookmark.
        assertEquals(shownPage(a).getPageInfo().bookmark.contentId, b.getContentId());
        assertEquals(1, list(a).getAdapter().getCount());
        popup(a, R.string.lib_reader_menu_del_bookmark, R.string.lib_reader_delete_success);
        waitFor(() -> list(a).getMarkList().isEmpty() && !flag(a));
    }

    /**
     * Drags the page from a fifth to 7/10 of its height, then lets go; checks the tip before.
     */
    private static void pull(EpubActivity a, int tip) {
        View v = a.findViewById(R.id.dropdown_bookmark_view);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // Down at 0.2 of the height, moves to 0.3, 0.5 and 0.7, then up at 0.7, with each event 20
        // ms after the one before.
        float[] ys = {0.2f, 0.3f, 0.5f, 0.7f, 0.7f};
        for (int i = 0; i < ys.length; i++) {
            // Index 0 is the down, indexes 1 to 3 are moves, and index 4 is the up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            if (action == MotionEvent.ACTION_UP) {
                // Just before the up, the tip must show the expected text and the pager must be
                // shifted down.
                assertEquals(a.getString(tip), a.<TextView>findViewById(R.id.headTipsTv).getText().toString());
                assertTrue(a.findViewById(R.id.document_pager).getTranslationY() > 0);
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, v.getHeight() * ys[i], 0));
        }
    }

    @Test
    public void pullingThePageDownAddsThenDeletesItsBookmark() throws Exception {
        EpubActivity a = open(book());
        pull(a, R.string.lib_reader_release_add_bookmark);
        waitFor(() -> list(a).getMarkList().size() == 1 && flag(a));
        // The stored mark's offset matches the shown page's bookmark offset.
        assertEquals(shownPage(a).getPageInfo().bookmark.offset, list(a).getMarkList().get(0).getOffset());
        tap(a, 0.9f, 0.5f);
        waitFor(() -> shownPosition(a) == 1 && shownPage(a) != null && !flag(a));
        // A tap at 10% of the width goes back to position 0, where the flag shows again.
        tap(a, 0.1f, 0.5f);
        waitFor(() -> shownPosition(a) == 0 && flag(a));
        pull(a, R.string.lib_reader_release_del_bookmark);
        // After the release, the mark is gone and the pager is back at translation 0.
        waitFor(() -> list(a).getMarkList().isEmpty() && a.findViewById(R.id.document_pager).getTranslationY() == 0 && !flag(a));
    }

    /**
     * The uuid and content come from the time, so each mark is distinct, and the user matches the
     * host callback's "reader".
     */
    private static BookMarks mark(CBook book, int fileId, int contentId, long time) {
        BookMarks b = new BookMarks();
        b.setUuid("u" + time);
        b.setUserId("reader");
        b.setBookId(book.getId());
        b.setFileId(fileId);
        b.setContentId(contentId);
        b.setContent("mark " + time);
        b.setCreateTime(time);
        return b;
    }

    @Test
    public void theDrawerListsBookmarksWithPagesAndGoesToOrDeletesThem() throws Exception {
        CBook book = book();
        MarkDao dao = MarkDao.getInstance(RuntimeEnvironment.getApplication());
        // Example: mark 1 is on file 0, content 0, and mark 2 on file 2, content 6, whose page is
        // expected to show "Chapter 3 paragraph 6".
        dao.saveBookMarks(mark(book, 0, 0, 1));
        dao.saveBookMarks(mark(book, 2, 6, 2));
        EpubActivity a = open(book);
        a.findViewById(R.id.btn_navigation).performClick();
        a.findViewById(R.id.tv_tab_bookmark).performClick();
        ListView view = list(a);
        waitFor(() -> view.getAdapter().getCount() == 2);
        // With these two marks, row 1 holds "mark 2".
        View row = view.getAdapter().getView(1, null, view);
        assertEquals("mark 2", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        TextView page = row.findViewById(R.id.tv_page);
        // The page number fills in later, so the same row is rebound each round until its text is
        // set.
        waitFor(() -> {
            view.getAdapter().getView(1, row, view);
            return page.getText().length() > 0;
        });
        view.performItemClick(row, 1, 1);
        waitFor(() -> shownPage(a) != null && shownPage(a).getFilePages().getFileId() == 2
                && shownPage(a).getPageInfo().text.contains("Chapter 3 paragraph 6"));
        // The row's page label equals the shown position plus one.
        assertEquals(a.getString(R.string.lib_reader_page_number, shownPosition(a) + 1), page.getText().toString());
        waitFor(() -> flag(a));
        // Deleting from the row drops the list to one item and removes the flag from the shown
        // page.
        row.findViewById(R.id.tv_delete).performClick();
        waitFor(() -> view.getAdapter().getCount() == 1 && !flag(a));
        assertEquals("mark 1", list(a).getMarkList().get(0).getContent());
    }

    @Test
    public void bookmarksStayAcrossReopeningForTheirUserOnly() throws Exception {
        CBook book = book();
        EpubActivity a = open(book);
        tap(a, 0.9f, 0.5f);
        waitFor(() -> shownPosition(a) == 1 && shownPage(a) != null);
        popup(a, R.string.lib_reader_menu_add_bookmark, R.string.lib_reader_add_success);
        waitFor(() -> list(a).getMarkList().size() == 1);
        a.finish();
        EpubActivity again = open(book);
        // The reopened screen lists the mark, opens at position 1 and shows the flag there.
        waitFor(() -> list(again).getMarkList().size() == 1 && shownPosition(again) == 1 && flag(again));
        again.finish();
        // A second user, given by an anonymous subclass whose getUserId returns "other".
        CReader.get().init(new ReaderStart.HostCallback() {
            @Override
            public String getUserId() {
                return "other";
            }
        });
        EpubActivity other = open(book);
        // Waits for the bookmark data to load, so the empty list is not just data that has not
        // arrived yet.
        waitFor(() -> viewModel(other).getBookMarksData().getValue() != null);
        assertTrue(list(other).getMarkList().isEmpty());
    }
}
