/*
 * Tests text selection and page marks in EpubActivity with a recording host: each host method
 * appends its name, the mark or text, and a request code to calls, so tests assert exactly what
 * the activity asked the host to do. Selections are made with synthetic touches at the centres of
 * character boxes taken from the shown page's PageInfo. Results are checked in MarkDao, in the
 * DashView drawer, and in pixels the PageView draws into a bitmap. store inserts marks straight
 * into the dao and asks the view model to reload them, so drawer and tap tests skip the selection
 * steps.
 */
package com.elnoren.reader.epub;

import static com.elnoren.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnoren.reader.BookFormat;
import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.DeleteCallback;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderStart;
import com.elnoren.reader.TestSupport;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.EpubDocument;
import com.elnoren.reader.epub.nativeapi.PageInfo;
import com.elnoren.reader.epub.widget.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageMarksTest {
    /** The host's calls: name, mark or text, request code. */
    private final List<Object[]> calls = new ArrayList<>();
    private CBook book;
    private EpubActivity activity;

    /**
     * deleteNote records a fixed code of 0 and never calls the DeleteCallback.
     */
    private class Host extends ReaderStart.HostCallback {
        @Override
        public void takeNotes(Activity a, CBook b, PageMark mark, int code) {
            calls.add(new Object[]{"takeNotes", mark, code});
        }

        @Override
        public void share(Activity a, CBook b, String text, int code) {
            calls.add(new Object[]{"share", text, code});
        }

        @Override
        public void openNote(Activity a, CBook b, PageMark mark, int code) {
            calls.add(new Object[]{"openNote", mark, code});
        }

        @Override
        public void deleteNote(Activity a, CBook b, PageMark mark, DeleteCallback callback) {
            calls.add(new Object[]{"deleteNote", mark, 0});
        }
    }

    @Before
    public void setUp() throws Exception {
        // The recording host is installed before the activity is opened, so every test's activity
        // reports to it.
        TestSupport.resetSingletons();
        CReader.get().init(new Host());
        book = TestSupport.book(epub("marks.epub", 2, 12), BookFormat.EPUB);
        activity = open(book);
    }

    private PageView pageView() {
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        // The shown page's view is looked up by its adapter position in the pager's layout
        // manager.
        return (PageView) pager.getLayoutManager().findViewByPosition(shownPosition(activity));
    }

    private RectF box(String word, int plus) {
        PageInfo info = shownPage(activity).getPageInfo();
        // Indexes the character boxes by the word's first occurrence plus an offset; box("brown",
        // 2) is the box of its 'o'.
        return info.boxes[info.text.indexOf(word) + plus];
    }

    private void touch(int action, RectF box) {
        long now = SystemClock.uptimeMillis();
        pageView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, box.centerX(), box.centerY(), 0));
    }

    /**
     * A long press on the first word's first character, a drag to the second word's last one.
     */
    private void select(String from, String to) {
        touch(MotionEvent.ACTION_DOWN, box(from, 0));
        // The main looper is advanced 700 ms so the long-press timer fires before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(MotionEvent.ACTION_MOVE, box(to, to.length() - 1));
        touch(MotionEvent.ACTION_UP, box(to, to.length() - 1));
    }

    private void menu(int id) {
        // Clicks an item in the selection popup most recently shown.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private List<PageMark> stored() {
        return MarkDao.getInstance(activity).getPageMarks("reader", book.getId());
    }

    private PageMark store(int file, int content, int from, int to, String noteId, long time) {
        PageMark m = new PageMark();
        // The uuid and text derive from time, so each stored mark is distinct; start and end share
        // one file and content.
        m.setUuid("m" + time);
        m.setUserId("reader");
        m.setBookId(book.getId());
        m.setStartFileId(file);
        m.setStartContentId(content);
        m.setStartOffset(from);
        m.setEndFileId(file);
        m.setEndContentId(content);
        m.setEndOffset(to);
        m.setText("mark " + time);
        m.setNoteId(noteId);
        m.setCreateTime(time);
        MarkDao.getInstance(activity).insertPageMark(m);
        // The view model must reload, since inserting into the dao alone does not refresh what the
        // activity shows.
        viewModel(activity).loadPageMarks();
        return m;
    }

    private int pixel(RectF box) {
        PageView view = pageView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Renders the page into a bitmap and samples one pixel above the box's bottom edge, where
        // an underline is drawn.
        return bitmap.getPixel((int) box.centerX(), (int) box.bottom - 1);
    }

    @Test
    public void aLongPressAndDragUnderlinesTheTextAndTheDrawerListsIt() throws Exception {
        RecyclerView pager = activity.findViewById(R.id.document_pager);
        select("quick", "brown");
        // The pager cannot scroll while a selection is active and can again once the menu action
        // is chosen.
        assertFalse(pager.getLayoutManager().canScrollHorizontally());
        menu(R.id.tv_underline);
        assertTrue(pager.getLayoutManager().canScrollHorizontally());
        PageMark mark = stored().get(0);
        assertEquals("quick brown", mark.getText());
        assertEquals(PageMark.OPERATION.DEFAULT.ordinal(), mark.getOperation());
        // "quick brown" is 11 characters and the offsets run 27 to 38, so the end offset is
        // exclusive.
        assertArrayEquals(new int[]{0, 1, 27, 0, 1, 38}, new int[]{mark.getStartFileId(), mark.getStartContentId(),
                mark.getStartOffset(), mark.getEndFileId(), mark.getEndContentId(), mark.getEndOffset()});
        int underline = activity.getResources().getColor(R.color.lib_reader_selected);
        waitFor(() -> pixel(box("brown", 2)) == underline);
        // The underline must cover "brown" but stop before "fox".
        assertNotEquals(underline, pixel(box("fox", 1)));
        DashView dash = activity.findViewById(R.id.dash_view);
        waitFor(() -> dash.getAdapter().getCount() == 1);
        View row = dash.getAdapter().getView(0, null, dash);
        assertEquals("quick brown", ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        // A mark without a note hides the note view in its drawer row.
        assertEquals(View.GONE, row.findViewById(R.id.tv_note).getVisibility());
    }

    @Test
    public void aNoteGoesToTheHostAndItsAnswerIsStoredAndOpened() throws Exception {
        select("lazy", "dog");
        menu(R.id.tv_note);
        assertEquals("takeNotes", calls.get(0)[0]);
        PageMark mark = (PageMark) calls.get(0)[1];
        assertEquals("lazy dog", mark.getText());
        // Nothing is stored until the host's result returns with a note id; the activity then
        // stores it and asks the host to open the note.
        assertEquals(0, calls.get(0)[2]);
        assertTrue(stored().isEmpty());
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("noteId", "n1")
                .putExtra("pageMark", mark).putExtra("cBook", book));
        assertEquals("n1", stored().get(0).getNoteId());
        assertEquals("openNote", calls.get(1)[0]);
    }

    @Test
    public void shareGivesTheHostTheSelectedText() {
        select("quick", "fox");
        menu(R.id.tv_share);
        // The shared text spans from "quick" to "fox" including the spaces, with the share request
        // code.
        assertArrayEquals(new Object[]{"share", "quick brown fox", CReader.SHARE_REQUEST_CODE}, calls.get(0));
    }

    @Test
    public void theDrawerShowsOpensAndDeletesMarks() throws Exception {
        store(1, 5, 0, 9, null, 1);
        PageMark noted = store(0, 1, 0, 9, "n2", 2);
        DashView dash = activity.findViewById(R.id.dash_view);
        waitFor(() -> dash.getAdapter().getCount() == 2);
        // Row 0 is the first stored mark, in file 1, ahead of the one in file 0, so the list is
        // not ordered by book position.
        dash.performItemClick(null, 0, 0);
        // The expected page is computed by the document for the start of content 5 in file 1.
        int page = EpubDocument.get().getPageNumber(new Bookmark(1, 5, 0, 0));
        waitFor(() -> shownPage(activity) != null && shownPage(activity).getFilePages().getFileId() == 1
                && shownPage(activity).getPageNumber() == page);
        View plain = dash.getAdapter().getView(0, null, dash);
        View withNote = dash.getAdapter().getView(1, null, dash);
        withNote.findViewById(R.id.tv_note).performClick();
        // The note button passes the noted mark to the host with request code 2.
        assertArrayEquals(new Object[]{"openNote", noted.getUuid(), 2},
                new Object[]{calls.get(0)[0], ((PageMark) calls.get(0)[1]).getUuid(), calls.get(0)[2]});
        // A mark without a note is deleted at once; one with a note asks first, and Cancel keeps
        // it.
        plain.findViewById(R.id.tv_delete).performClick();
        assertEquals(1, stored().size());
        withNote.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(1, stored().size());
        withNote.findViewById(R.id.tv_delete).performClick();
        // Confirming removes the row and reports the deletion to the host.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(stored().isEmpty());
        assertEquals("deleteNote", calls.get(1)[0]);
        waitFor(() -> dash.getAdapter().getCount() == 0);
    }

    @Test
    public void aTapOnAMarkWithANoteOpensIt() throws Exception {
        // Offsets 27 to 32 in content 1 cover "quick", the same span the selection test stored.
        store(0, 1, 27, 32, "n3", 1);
        waitFor(() -> {
            Result<MarkData> marks = viewModel(activity).getPageMarksData().getValue();
            return marks != null && marks.isSuccess() && marks.getData().getPageMarks().size() == 1;
        });
        RectF box = box("quick", 2);
        // tap takes fractions of the page size, so the box centre is divided by the view's width
        // and height.
        tap(activity, box.centerX() / pageView().getWidth(), box.centerY() / pageView().getHeight());
        assertEquals("openNote", calls.get(0)[0]);
        assertEquals("n3", ((PageMark) calls.get(0)[1]).getNoteId());
        assertEquals(CReader.OPEN_NOTE_CODE, calls.get(0)[2]);
    }
}
