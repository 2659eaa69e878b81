package com.elnoren.reader.epub;

import android.app.Application;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.Catalog;

// SKELETON: signatures only; written by the lead.
public class EpubViewModel extends ViewModel {
    public interface Callback {
        void onIdle();
    }

    private final ReaderState state = new ReaderState();

    public EpubViewModel(Application application) {
    }

    public ReaderState getState() {
        return state;
    }

    public void setCallback(Callback callback) {
    }

    public MediatorLiveData<Preference> loadPreference(String userId) { return null; }
    public MediatorLiveData<Result<Boolean>> initDocument() { return null; }
    public MediatorLiveData<ReadingRecord> loadReadingRecord(String userId, String bookId) { return null; }
    public MediatorLiveData<Result<Object[]>> openDocument() { return null; }
    public MediatorLiveData<Result<DocumentInfo>> loadPageCount() { return null; }
    public MediatorLiveData<Result<FilePages>> loadFilePages(FilePages filePages) { return null; }
    public MediatorLiveData<Result<EpubPage>> loadPage(EpubPage page) { return null; }
    public MediatorLiveData<Result<Object[]>> loadPageNumber(Bookmark bookmark) { return null; }
    public MediatorLiveData<Result<Object[]>> loadCatalogBookmark(Catalog catalog) { return null; }
    public MediatorLiveData<Result<Object[]>> updateSettings(ReaderSettings old, ReaderSettings current) { return null; }
    public void finishFileTask(int fileId) { }
    public void finishPageTask(PageKey key) { }
    public void finishPageCountTask() { }
    public void finishPageNumberTask(Bookmark bookmark) { }
    public int getRunningTaskCount() { return 0; }
    public void saveSettings() { }
    public void saveReadingPosition(Bookmark bookmark, boolean withPageCount) { }
    public void updateReadingPosition(Bookmark bookmark) { }
    public void loadPageMarks() { }
    public void loadBookMarks() { }
    public void syncNotes() { }
    public void syncBookmarks() { }
    public MediatorLiveData<Result<MarkData>> getBookMarksData() { return null; }
    public MediatorLiveData<Result<MarkData>> getPageMarksData() { return null; }
    public MediatorLiveData<Result<MarkData>> getNoteSyncData() { return null; }
    public MediatorLiveData<Result<MarkData>> getBookmarkSyncData() { return null; }
}
