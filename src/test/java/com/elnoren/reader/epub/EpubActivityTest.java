/*
 * Robolectric tests that drive EpubActivity through real views and intents, then check toasts,
 * widget state, the view model's ReaderState and the records ReaderRepository keeps. setUp clears
 * shared singletons and initialises CReader with a default host callback before any activity is
 * built. Input goes through real paths: performClick, seek bar listeners and synthetic
 * MotionEvents. Pagination and saving are awaited with waitFor conditions rather than asserted at
 * once. Several tests finish the activity and open the same book again, to show that position,
 * preferences and first-run state carry over. The last test calls ReaderSettings.isLayoutChanged
 * directly, with no activity.
 */
package com.elnoren.reader.epub;

import static com.elnoren.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.reader.BookFormat;
import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.R;
import com.elnoren.reader.ReaderRepository;
import com.elnoren.reader.ReaderStart;
import com.elnoren.reader.TestSupport;
import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode gives views real Canvas rendering under Robolectric, so drawable colours
 * and measured page layouts hold real values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before CReader is initialised, so each test starts with a fresh
        // host callback and nothing carried over from an earlier test.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        CReader.get().init(new ReaderStart.HostCallback());
    }

    private CBook book(int chapters) throws Exception {
        // The file name carries the chapter count, so book(3) builds "b3.epub" with 3 chapters,
        // each call passing 12 as the third argument, and wraps it as an EPUB CBook.
        return TestSupport.book(epub("b" + chapters + ".epub", chapters, 12), BookFormat.EPUB);
    }

    private static ReaderState state(EpubActivity activity) {
        // The state is re-read from the view model on every call, so later assertions see any
        // state the activity replaced after a settings change.
        return viewModel(activity).getState();
    }

    private static void click(EpubActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // A settings button can start a new pagination, so the helper returns only once no
        // settings are pending and a page is shown again.
        waitFor(() -> !state(activity).hasPendingSettings() && shownPage(activity) != null);
    }

    private static void seek(EpubActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone reports fromUser as false, so the registered listener is called
        // directly with fromUser true and then onStopTrackingTouch, as a finger drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void aFileUriOpensEpubAndTxtAndRefusesOtherFiles() throws Exception {
        // This test builds activities from raw file URIs rather than through open, so it grants
        // the storage permission itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File txt = new File(app.getCacheDir(), "notes.txt");
        Files.write(txt.toPath(), "A plain text book.\nSecond line.".getBytes("UTF-8"));
        // Both an epub and a plain-text file must open and show their file name as the title.
        for (File file : new File[]{epub("uri.epub", 1, 3), txt}) {
            EpubActivity activity = Robolectric.buildActivity(EpubActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
            waitFor(() -> shownPage(activity) != null);
            assertEquals(file.getName(), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        }
        // The pdf file is never written; the activity must show the asserted toast and finish.
        EpubActivity pdf = Robolectric.buildActivity(EpubActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "x.pdf")))).setup().get();
        assertEquals("此格式暂不支持", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
        // An intent with no data shows a different toast and also finishes.
        EpubActivity none = Robolectric.buildActivity(EpubActivity.class, new Intent()).setup().get();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void withoutStoragePermissionTheReaderDoesNotStart() throws Exception {
        // No permission is granted in this test, so the reader must show the permission toast and
        // leave the state without a book.
        EpubActivity activity = Robolectric.buildActivity(EpubActivity.class,
                CReader.getOpenBookIntent(app, book(1))).setup().get();
        assertEquals("获取\"存储空间\"权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(state(activity).getBook());
    }

    @Test
    public void opensWithThePreferenceAtTheSavedPositionAndPagesTheWholeBook() throws Exception {
        CBook book = book(3);
        Preference p = new Preference();
        p.setUserId("reader");
        p.setStyle(2);
        p.setTextLevel(4);
        p.setBrightness(30);
        p.setFontId_ZH("serif");
        await(ReaderRepository.getInstance(app).savePreference(p));
        ReadingRecord record = new ReadingRecord();
        record.setUserId("reader");
        record.setBookId(book.getId());
        // The file id is zero-based: Bookmark(1, 6, 0, 0) points into the second file, so the
        // shown page must contain "Chapter 2 paragraph 6" and its catalog entry is the second
        // chapter.
        record.setMark(new Gson().toJson(new Bookmark(1, 6, 0, 0)));
        await(ReaderRepository.getInstance(app).saveReadingRecord(record));

        EpubActivity activity = open(book);
        ReaderSettings settings = state(activity).getSettings();
        assertEquals(2, settings.getStyle());
        assertEquals(4, settings.getTextLevel());
        assertEquals("serif", settings.getFontIdZh());
        EpubPage page = shownPage(activity);
        assertEquals(1, page.getFilePages().getFileId());
        assertTrue(page.getPageInfo().text.contains("Chapter 2 paragraph 6"));
        assertEquals("第2章", state(activity).findCatalog(page).title);
        // The page counts of all files are summed; the pager must hold exactly one item per page,
        // and each file's first entry must be a real PAGE.
        int count = 0;
        for (FilePages fp : state(activity).getDocumentInfo().getFiles()) {
            assertEquals(EpubPage.PageType.PAGE, fp.getPages().get(0).getPageType());
            count += fp.getPageCount();
        }
        assertEquals(count, activity.<RecyclerView>findViewById(R.id.document_pager)
                .getAdapter().getItemCount());
        // A progress of 100 means the whole book has been paged before the counts are compared.
        assertEquals(100f, state(activity).getDocumentEvent().getProgress(), 0.01);
        // The reading record is written asynchronously; its page number is one-based, hence shown
        // position + 1.
        waitFor(() -> ReaderRepository.getInstance(app).findReadingRecord("reader", book.getId()).getPageCount() > 0);
        ReadingRecord saved = ReaderRepository.getInstance(app).findReadingRecord("reader", book.getId());
        assertEquals(shownPosition(activity) + 1, saved.getPageNumber());
        assertEquals(count, saved.getPageCount());
    }

    @Test
    public void aBrokenBookShowsItsMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File broken = new File(app.getCacheDir(), "broken.epub");
        // Text that is not a zip archive must fail to open and put a non-empty message on screen.
        Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
        EpubActivity activity = Robolectric.buildActivity(EpubActivity.class,
                CReader.getOpenBookIntent(app, TestSupport.book(broken, BookFormat.EPUB))).setup().get();
        TextView message = activity.findViewById(R.id.tv_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertFalse(message.getText().toString().isEmpty());
    }

    @Test
    public void pagesTurnByTapSwipeAndBottomBarAndThePositionIsKept() throws Exception {
        List<int[]> flips = new ArrayList<>();
        // Each read event appends its pair (last position, new position), so the last pair
        // describes the most recent turn.
        CReader.get().addReadEventListener((b, last, index) -> flips.add(new int[]{last, index}));
        CBook book = book(2);
        EpubActivity activity = open(book);
        int start = shownPosition(activity);
        // A left tap on the opening page keeps the position, since there is no earlier page to go
        // to.
        tap(activity, 0.1f, 0.5f);
        assertEquals(start, shownPosition(activity));
        tap(activity, 0.9f, 0.5f);
        waitFor(() -> shownPosition(activity) == start + 1);
        tap(activity, 0.1f, 0.5f);
        waitFor(() -> shownPosition(activity) == start);
        click(activity, R.id.btn_next);
        waitFor(() -> shownPosition(activity) == start + 1);
        click(activity, R.id.btn_previous);
        waitFor(() -> shownPosition(activity) == start);
        swipe(activity);
        waitFor(() -> shownPosition(activity) == start + 1 && shownPage(activity) != null);
        // Seeking to 4 jumps straight to item 4, so the last recorded flip is (start + 1, 4): the
        // position before the seek and the one after.
        seek(activity, R.id.sb_page, 4);
        waitFor(() -> shownPosition(activity) == 4 && shownPage(activity) != null);
        assertArrayEquals(new int[]{start + 1, 4}, flips.get(flips.size() - 1));
        activity.finish();
        EpubActivity again = open(book);
        // Reopening the book must restore position 4 from the saved record.
        assertEquals(4, shownPosition(again));
        int last = again.<RecyclerView>findViewById(R.id.document_pager).getAdapter().getItemCount() - 1;
        // On the last page neither a right tap nor the next button moves further.
        seek(again, R.id.sb_page, last);
        waitFor(() -> shownPosition(again) == last && shownPage(again) != null);
        tap(again, 0.9f, 0.5f);
        click(again, R.id.btn_next);
        assertEquals(last, shownPosition(again));
    }

    /**
     * Builds one leftward drag across the pager's middle row: x goes 80%, 60%, 30%, 10% of the
     * width, 20 ms apart; the first event is DOWN, the last UP, the rest MOVE.
     */
    private static void swipe(EpubActivity activity) {
        View pager = activity.findViewById(R.id.document_pager);
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float[] xs = {pager.getWidth() * 0.8f, pager.getWidth() * 0.6f, pager.getWidth() * 0.3f, pager.getWidth() * 0.1f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0));
        }
    }

    @Test
    public void settingsFromTheBottomBarAreAppliedSavedAndReused() throws Exception {
        CBook book = book(2);
        EpubActivity activity = open(book);
        // Style 3 must switch the page container's background to the night colour.
        click(activity, R.id.btn_style_3);
        assertEquals(3, state(activity).getSettings().getStyle());
        assertEquals(app.getResources().getColor(R.color.lib_reader_page_background_night),
                ((ColorDrawable) activity.findViewById(R.id.page_container).getBackground()).getColor());
        tap(activity, 0.9f, 0.5f);
        waitFor(() -> shownPage(activity) != null && shownPosition(activity) > 0);
        // Larger text re-pages the book; the shown page must stay in the same file and start at or
        // before the earlier bookmark, e.g. content 4 offset 10 may become content 4 offset 0 but
        // never content 5.
        Bookmark place = shownPage(activity).getPageInfo().bookmark;
        int level = state(activity).getSettings().getTextLevel();
        click(activity, R.id.btn_text_larger);
        assertEquals(level + 1, state(activity).getSettings().getTextLevel());
        Bookmark shown = shownPage(activity).getPageInfo().bookmark;
        assertEquals(place.fileId, shown.fileId);
        assertTrue(shown.contentId < place.contentId || (shown.contentId == place.contentId && shown.offset <= place.offset));
        // Brightness progress maps to the window as progress / 100, so 80 gives 0.8.
        seek(activity, R.id.sb_brightness, 80);
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        activity.findViewById(R.id.btn_font).performClick();
        // The font button starts FontSettingActivity; its result is then faked with a "fontId"
        // extra.
        Intent font = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontSettingActivity.class.getName(), font.getComponent().getClassName());
        shadowOf(activity).receiveResult(font, Activity.RESULT_OK, new Intent().putExtra("fontId", "monospace"));
        waitFor(() -> !state(activity).hasPendingSettings() && shownPage(activity) != null);
        assertEquals("monospace", state(activity).getSettings().getFontIdZh());
        // The preference is saved asynchronously, so the test waits for the last changed field
        // before reading all of them.
        waitFor(() -> "monospace".equals(ReaderRepository.getInstance(app).findPreference("reader").getFontId_ZH()));
        Preference saved = ReaderRepository.getInstance(app).findPreference("reader");
        assertEquals(3, saved.getStyle());
        assertEquals(level + 1, saved.getTextLevel());
        assertEquals(80, saved.getBrightness());
        activity.finish();
        // A fresh opening must reuse the saved style and brightness.
        EpubActivity again = open(book);
        assertEquals(3, state(again).getSettings().getStyle());
        assertEquals(0.8f, again.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void theCatalogInTheDrawerShowsAChapter() throws Exception {
        EpubActivity activity = open(book(3));
        activity.findViewById(R.id.btn_navigation).performClick();
        // The navigation button must open the drawer at START and lock it open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        ListView list = activity.findViewById(R.id.catalog_view);
        assertEquals(3, list.getAdapter().getCount());
        // Catalog row 2 is the third chapter, so the shown page must come from file 2, with page
        // numbers starting at 1.
        list.performItemClick(null, 2, 2);
        waitFor(() -> shownPage(activity) != null && shownPage(activity).getFilePages().getFileId() == 2
                && shownPage(activity).getPageNumber() == 1);
    }

    @Test
    public void aMiddleTapTogglesTheBarsAndBackCloses() throws Exception {
        EpubActivity activity = open(book(1));
        // A tap in the centre shows the toolbar and bottom bar, and a second one hides them again.
        tap(activity, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        tap(activity, 0.5f, 0.5f);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        activity.findViewById(R.id.ib_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGuideShowsOnTheFirstOpeningOnly() throws Exception {
        EpubActivity first = open(book(1));
        // The first opening starts GuideActivity, and a tap on its root finishes it.
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity shown = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        shown.findViewById(R.id.guide_root).performClick();
        assertTrue(shown.isFinishing());
        first.finish();
        EpubActivity second = open(book(1));
        // The second opening in the same test must start no activity at all.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void aPdzxBookIsUnpackedByTheHost() throws Exception {
        File pdzx = new File(app.getCacheDir(), "book.pdzx");
        // The pdzx file is a byte copy of an epub.
        Files.copy(epub("inner.epub", 2, 4).toPath(), pdzx.toPath());
        EpubActivity activity = open(TestSupport.book(pdzx, BookFormat.PDZX));
        assertTrue(shownPage(activity).getPageInfo().text.contains("Chapter 1"));
        // CReader is not initialised again after this reset, so the second opening runs without
        // the host callback from setUp and must show the unpack failure message.
        TestSupport.resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EpubActivity failed = Robolectric.buildActivity(EpubActivity.class,
                CReader.getOpenBookIntent(app, TestSupport.book(pdzx, BookFormat.PDZX))).setup().get();
        TextView message = failed.findViewById(R.id.tv_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("文件解压失败", message.getText().toString());
    }

    @Test
    public void layoutChangesAreTextLevelFontsAndSizeNotColours() {
        ReaderSettings a = new ReaderSettings();
        a.setContentRect(new Rect(0, 0, 100, 100));
        // Style, brightness and text colour make the settings unequal but must not count as a
        // layout change.
        ReaderSettings b = a.copy();
        b.setStyle(3);
        b.setBrightness(10);
        b.setTextColor(1);
        assertFalse(ReaderSettings.isLayoutChanged(a, b));
        assertNotEquals(a, b);
        b = a.copy();
        // Text level, the English font and the content rect each count as a layout change.
        b.setTextLevel(5);
        assertTrue(ReaderSettings.isLayoutChanged(a, b));
        b = a.copy();
        b.setFontIdEn("serif");
        assertTrue(ReaderSettings.isLayoutChanged(a, b));
        b = a.copy();
        b.getContentRect().right = 90;
        assertTrue(ReaderSettings.isLayoutChanged(a, b));
        // Changing b's rect left a's right edge at 100, so copy gives the copy its own Rect.
        assertEquals(100, a.getContentRect().right);
    }
}
