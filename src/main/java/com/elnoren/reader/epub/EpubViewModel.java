/*
 * Runs the document engine's blocking calls on a shared cached thread pool and returns each result
 * as a LiveData whose first value is a loading result. Pagination, rendering and page-number
 * requests are tracked by key: file ids, page keys, bookmark places and one page-count flag, and a
 * second request for a key already in flight returns null. Only the finish methods clear a key;
 * the caller invokes them once it has handled a result, and onIdle is called whenever the total
 * reaches zero. The class also saves the preference and the reading record, and loads marks into
 * four fixed LiveData objects.
 */
package com.elnoren.reader.epub;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.ReaderRepository;
import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.Catalog;
import com.elnoren.reader.epub.nativeapi.EpubDocument;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reading screen's work off the main thread: opening the document, paginating, rendering
 * pages, finding page numbers, and saving settings and the reading position. It counts the
 * paginating and rendering tasks that the screen finishes, and calls onIdle when none is left.
 */
public class EpubViewModel extends ViewModel {

    /**
     * Told when a finish method leaves no tracked task.
     */
    public interface Callback {
        void onIdle();
    }

    /**
     * Work for the engine executor; anything it throws becomes an error result in run.
     */
    private interface Task<R> {
        Result<R> run() throws Throwable;
    }

    /**
     * Static, so tasks of every instance share one pool, which creates threads as needed.
     */
    private static final ExecutorService ENGINE_EXECUTOR = Executors.newCachedThreadPool();

    private final Application application;
    private final ReaderRepository repository;
    private final ReaderState state = new ReaderState();
    private Callback callback;
    /**
     * Set by initDocument's task and read by openDocument's task, so openDocument needs a
     * successful initDocument first.
     */
    private String documentPath;

    /**
     * Keys of requests in flight; each blocks a duplicate request until its finish method removes
     * it.
     */
    private final Set<Integer> fileTasks = new HashSet<>();
    private final Set<PageKey> pageTasks = new HashSet<>();
    /**
     * A list rather than a set, because places are matched with Bookmark.location.
     */
    private final List<Bookmark> pageNumberTasks = new ArrayList<>();
    private boolean pageCountTask;

    private final MediatorLiveData<Result<MarkData>> bookMarksData = new MediatorLiveData<>();
    private final MediatorLiveData<Result<MarkData>> pageMarksData = new MediatorLiveData<>();
    private final MediatorLiveData<Result<MarkData>> noteSyncData = new MediatorLiveData<>();
    private final MediatorLiveData<Result<MarkData>> bookmarkSyncData = new MediatorLiveData<>();

    public EpubViewModel(Application application) {
        this.application = application;
        repository = ReaderRepository.getInstance(application);
    }

    public ReaderState getState() {
        return state;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A loading value, then the task's result; a failure gives an error with errorData.
     */
    private <R> MediatorLiveData<Result<R>> run(final Task<R> task, final R errorData) {
        // setValue requires the main thread, so run must be called there; the worker posts the
        // result.
        final MediatorLiveData<Result<R>> liveData = new MediatorLiveData<>();
        liveData.setValue(Result.<R>loading(null));
        ENGINE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result<R> result;
                try {
                    result = task.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                    // The error text is the exception's message, or its toString when it has none,
                    // and errorData is the payload, so the observer still learns which page or
                    // bookmark failed.
                    result = Result.error(e.getMessage() != null ? e.getMessage() : e.toString(), errorData);
                }
                liveData.postValue(result);
            }
        });
        return liveData;
    }

    /**
     * Re-exposes a repository LiveData through a new mediator, which observes the source only
     * while it has active observers.
     */
    private static <T> MediatorLiveData<T> forward(LiveData<T> source) {
        final MediatorLiveData<T> liveData = new MediatorLiveData<>();
        liveData.addSource(source, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                liveData.setValue(value);
            }
        });
        return liveData;
    }

    public MediatorLiveData<Preference> loadPreference(String userId) {
        return forward(repository.getPreference(userId));
    }

    public MediatorLiveData<ReadingRecord> loadReadingRecord(String userId, String bookId) {
        return forward(repository.getReadingRecord(userId, bookId));
    }

    /**
     * Checks the book's file; a pdzx book is unpacked by the host first, and read from there.
     */
    public MediatorLiveData<Result<Boolean>> initDocument() {
        // The book is read on the calling thread, before the task starts.
        final CBook book = state.getBook();
        return run(new Task<Boolean>() {
            @Override
            public Result<Boolean> run() throws Throwable {
                File file = new File(book.getPath());
                if (!file.exists()) {
                    return Result.error("文件不存在", false);
                }
                documentPath = book.getPath();
                // For a pdzx book, documentPath becomes an unpack directory under the cache dir
                // named after the file, and an unpack failure is an error result.
                if (book.getFormat() != null && book.getFormat().isPdzx()) {
                    File dir = new File(application.getCacheDir(), "pdzx/" + file.getName());
                    if (!CReader.get().getCallback().unzipPdzx(application, file, dir)) {
                        return Result.error("文件解压失败", false);
                    }
                    documentPath = dir.getPath();
                }
                return Result.success(true);
            }
        }, false);
    }

    /**
     * [DocumentInfo, Bookmark]: the files (the reading position's file paginated, the others
     * placeholders), the catalogs, and the reading position with its page number. Then the
     * engine counts all pages in the background.
     */
    public MediatorLiveData<Result<Object[]>> openDocument() {
        // The settings are copied on the calling thread, so later changes to the state do not
        // reach the engine while it opens.
        final ReaderSettings settings = state.getSettings().copy();
        final Bookmark reading = state.getReadingBookmark();
        return run(new Task<Object[]>() {
            @Override
            public Result<Object[]> run() throws Throwable {
                EpubDocument document = EpubDocument.get();
                document.setSettings(settings);
                document.openDocument(documentPath);
                DocumentInfo info = new DocumentInfo();
                for (int i = 0; i < document.getFileCount(); i++) {
                    info.getFiles().add(new FilePages(i));
                }
                info.setCatalogs(document.getCatalogs());
                // Without a reading position the start is file 0, content 0, offset 0, and that
                // bookmark is returned.
                Bookmark bookmark = reading;
                if (bookmark == null) {
                    bookmark = new Bookmark(0, 0, 0, 0);
                }
                // Only the reading file is paginated here; the other files stay as placeholders
                // until loadPageCount.
                info.setPageCount(bookmark.fileId, document.getPageCount(bookmark.fileId));
                bookmark.pageNumber = document.getPageNumber(bookmark);
                document.startPageCount();
                return Result.success(new Object[]{info, bookmark});
            }
        }, null);
    }

    /**
     * Every file's pages and the catalogs with their places; null while it runs.
     */
    public MediatorLiveData<Result<DocumentInfo>> loadPageCount() {
        // Allows one page-count task at a time; the flag and the state's loading flag stay set
        // until finishPageCountTask.
        if (pageCountTask) {
            return null;
        }
        pageCountTask = true;
        state.setPageCountLoading(true);
        MediatorLiveData<Result<DocumentInfo>> liveData = run(new Task<DocumentInfo>() {
            @Override
            public Result<DocumentInfo> run() throws Throwable {
                EpubDocument document = EpubDocument.get();
                DocumentInfo info = new DocumentInfo();
                for (int i = 0; i < document.getFileCount(); i++) {
                    info.getFiles().add(new FilePages(i, document.getPageCount(i)));
                }
                List<Catalog> catalogs = document.getCatalogs();
                for (Catalog catalog : catalogs) {
                    // Each entry gets the place it points to and that place's page number;
                    // DocumentInfo.clear resets the number to 0.
                    catalog.bookmark = document.getCatalogBookmark(catalog.index);
                    catalog.bookmark.pageNumber = document.getPageNumber(catalog.bookmark);
                }
                info.setCatalogs(catalogs);
                return Result.success(info);
            }
        }, null);
        // The screen finishes a counted task, and a failed one is finished here.
        liveData.observeForever(new Observer<Result<DocumentInfo>>() {
            @Override
            public void onChanged(Result<DocumentInfo> result) {
                if (result.isError()) {
                    finishPageCountTask();
                }
            }
        });
        return liveData;
    }

    /**
     * The file paginated; null while the same file is.
     */
    public MediatorLiveData<Result<FilePages>> loadFilePages(final FilePages filePages) {
        // Set.add returns false for a file in flight. On error the given filePages is the payload,
        // so the caller can still finish the task by its file id.
        if (!fileTasks.add(filePages.getFileId())) {
            return null;
        }
        return run(new Task<FilePages>() {
            @Override
            public Result<FilePages> run() throws Throwable {
                int fileId = filePages.getFileId();
                return Result.success(new FilePages(fileId, EpubDocument.get().getPageCount(fileId)));
            }
        }, filePages);
    }

    /**
     * The page with its info and bitmap; null while the same page renders.
     */
    public MediatorLiveData<Result<EpubPage>> loadPage(final EpubPage page) {
        final int fileId = page.getFilePages().getFileId();
        // A page of the same file and number in flight returns null.
        if (!pageTasks.add(new PageKey(fileId, page.getPageNumber()))) {
            return null;
        }
        return run(new Task<EpubPage>() {
            @Override
            public Result<EpubPage> run() throws Throwable {
                // A new PAGE object carries the info and bitmap; the given page is left unchanged.
                EpubPage loaded = new EpubPage(page.getFilePages(), page.getPageNumber(), EpubPage.PageType.PAGE);
                loaded.setPageInfo(EpubDocument.get().getPageInfo(fileId, page.getPageNumber()));
                loaded.setBitmap(EpubDocument.get().drawPage(fileId, page.getPageNumber()));
                return Result.success(loaded);
            }
        }, page);
    }

    /**
     * [Bookmark, Integer page number]; null while the same place is looked up.
     */
    public MediatorLiveData<Result<Object[]>> loadPageNumber(final Bookmark bookmark) {
        // A request whose place matches one in flight by location returns null. On error the
        // payload is the bookmark with page number 0.
        for (Bookmark b : pageNumberTasks) {
            if (b.location(bookmark)) {
                return null;
            }
        }
        pageNumberTasks.add(bookmark);
        return run(new Task<Object[]>() {
            @Override
            public Result<Object[]> run() throws Throwable {
                return Result.success(new Object[]{bookmark, EpubDocument.get().getPageNumber(bookmark)});
            }
        }, new Object[]{bookmark, 0});
    }

    /**
     * [Catalog, Bookmark]: where the entry points.
     */
    public MediatorLiveData<Result<Object[]>> loadCatalogBookmark(final Catalog catalog) {
        // Neither deduplicated nor counted as a running task; on error the payload's bookmark is
        // null.
        return run(new Task<Object[]>() {
            @Override
            public Result<Object[]> run() throws Throwable {
                return Result.success(new Object[]{catalog, EpubDocument.get().getCatalogBookmark(catalog.index)});
            }
        }, new Object[]{catalog, null});
    }

    /**
     * [old, current, FilePages, Bookmark]: after a layout change, the reading position's file
     * paginated again and the position's new page number; otherwise both null.
     */
    public MediatorLiveData<Result<Object[]>> updateSettings(final ReaderSettings old, final ReaderSettings current) {
        // The reading position is read on the calling thread, before the task starts.
        final Bookmark reading = state.getReadingBookmark();
        return run(new Task<Object[]>() {
            @Override
            public Result<Object[]> run() throws Throwable {
                EpubDocument document = EpubDocument.get();
                // The engine always gets the new settings; the file is paginated again only when
                // isLayoutChanged is true and a reading position exists.
                document.setSettings(current);
                FilePages filePages = null;
                Bookmark bookmark = null;
                if (ReaderSettings.isLayoutChanged(old, current) && reading != null) {
                    // A new bookmark at the same place with page 0, leaving the state's bookmark
                    // as it is; its number is looked up after its file is paginated again.
                    bookmark = new Bookmark(reading.fileId, reading.contentId, reading.offset, 0);
                    filePages = new FilePages(bookmark.fileId, document.getPageCount(bookmark.fileId));
                    bookmark.pageNumber = document.getPageNumber(bookmark);
                }
                return Result.success(new Object[]{old, current, filePages, bookmark});
            }
        }, new Object[]{old, current, null, null});
    }

    /**
     * Removing an id that is not tracked still calls onTaskFinished, so onIdle can fire while
     * nothing runs.
     */
    public void finishFileTask(int fileId) {
        fileTasks.remove(fileId);
        onTaskFinished();
    }

    public void finishPageTask(PageKey key) {
        pageTasks.remove(key);
        onTaskFinished();
    }

    public void finishPageCountTask() {
        pageCountTask = false;
        state.setPageCountLoading(false);
        onTaskFinished();
    }

    public void finishPageNumberTask(Bookmark bookmark) {
        // Removes only the first place match, the single entry loadPageNumber allows per place.
        for (int i = 0; i < pageNumberTasks.size(); i++) {
            if (pageNumberTasks.get(i).location(bookmark)) {
                pageNumberTasks.remove(i);
                break;
            }
        }
        onTaskFinished();
    }

    public int getRunningTaskCount() {
        // Each tracked key counts one, and the page-count flag one more: 2 files, 3 pages and the
        // count task give 6.
        return fileTasks.size() + pageTasks.size() + pageNumberTasks.size() + (pageCountTask ? 1 : 0);
    }

    private void onTaskFinished() {
        if (getRunningTaskCount() == 0 && callback != null) {
            callback.onIdle();
        }
    }

    /**
     * Saves the current settings as the user's preference.
     */
    public void saveSettings() {
        // Built from the saved settings, not the pending ones, and stored in the state before the
        // repository write.
        ReaderSettings settings = state.getSettings();
        Preference preference = new Preference();
        preference.setUserId(CReader.get().getUserPuid());
        preference.setStyle(settings.getStyle());
        preference.setTextLevel(settings.getTextLevel());
        preference.setBrightness(settings.getBrightness());
        preference.setFontId_ZH(settings.getFontIdZh());
        preference.setFontId_EN(settings.getFontIdEn());
        state.setPreference(preference);
        repository.updatePreference(preference);
    }

    /**
     * Saves the position as the user's reading record of the book; with the page count, its page
     * in the whole book and the book's page count too (otherwise the stored ones are kept).
     */
    public void saveReadingPosition(Bookmark bookmark, boolean withPageCount) {
        if (bookmark == null) {
            return;
        }
        ReadingRecord record = new ReadingRecord();
        record.setUserId(CReader.get().getUserPuid());
        record.setBookId(state.getBook().getId());
        // The place is stored as the Bookmark's Gson JSON.
        record.setMark(new Gson().toJson(bookmark));
        if (withPageCount) {
            // The book's page count is the sum over all files: files of 10, 25 and 7 pages give
            // 42. updateReadingPosition asks for it only once the page count is loaded.
            int count = 0;
            for (FilePages filePages : state.getDocumentInfo().getFiles()) {
                count += filePages.getPageCount();
            }
            record.setPageNumber(state.getPagePosition(bookmark));
            record.setPageCount(count);
        }
        repository.saveReadingRecord(record);
    }

    /**
     * The shown page's place becomes the reading position: saved, and a flip event to CReader's
     * listeners when the place moved.
     */
    public void updateReadingPosition(Bookmark bookmark) {
        Bookmark last = state.getReadingBookmark();
        // Nothing happens for the same place and page number. A flip event goes out only when the
        // place moved, with zero-based positions, so a move from position 5 to 6 sends 4 and 5. A
        // changed page number alone is only saved.
        if (last != null && last.location(bookmark) && last.pageNumber == bookmark.pageNumber) {
            return;
        }
        // A copy, so later changes to the argument do not alter the state.
        Bookmark current = new Bookmark(bookmark.fileId, bookmark.contentId, bookmark.offset, bookmark.pageNumber);
        state.setReadingBookmark(current);
        if (last == null || !last.location(current)) {
            CReader.get().sendFlipPageEvent(state.getBook(), state.getPagePosition(last) - 1, state.getPagePosition(current) - 1);
        }
        saveReadingPosition(current, state.isPageCountLoaded());
    }

    /**
     * The user's marks of the book, read off the main thread into the given LiveData.
     */
    private void loadMarks(final MediatorLiveData<Result<MarkData>> target, final boolean bookMarks, final boolean pageMarks) {
        // User and book ids are read on the calling thread. The flags choose which list the DAO
        // reads, the other stays null in MarkData, and each call posts one new value to the
        // target.
        final String userId = CReader.get().getUserPuid();
        final String bookId = state.getBook().getId();
        AsyncOperation.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                MarkDao dao = MarkDao.getInstance(application);
                target.postValue(Result.success(new MarkData(bookMarks ? dao.getBookMarks(userId, bookId) : null,
                        pageMarks ? dao.getPageMarks(userId, bookId) : null)));
            }
        });
    }

    public void loadPageMarks() {
        loadMarks(pageMarksData, false, true);
    }

    public void loadBookMarks() {
        loadMarks(bookMarksData, true, false);
    }

    /**
     * Reads the same page marks as loadPageMarks but into noteSyncData, so observers of each are
     * notified separately.
     */
    public void syncNotes() {
        loadMarks(noteSyncData, false, true);
    }

    /**
     * Reads the same bookmarks as loadBookMarks but into bookmarkSyncData.
     */
    public void syncBookmarks() {
        loadMarks(bookmarkSyncData, true, false);
    }

    public MediatorLiveData<Result<MarkData>> getBookMarksData() {
        return bookMarksData;
    }

    public MediatorLiveData<Result<MarkData>> getPageMarksData() {
        return pageMarksData;
    }

    public MediatorLiveData<Result<MarkData>> getNoteSyncData() {
        return noteSyncData;
    }

    public MediatorLiveData<Result<MarkData>> getBookmarkSyncData() {
        return bookmarkSyncData;
    }
}
