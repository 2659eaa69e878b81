/*
 * Holds the reading screen's shared state in plain fields with getters and setters, plus a cache
 * of bookmark page numbers and two lookups built on documentInfo's per-file page counts.
 * cacheBookmark and findCachedBookmark keep at most one copy per place, and clearCache empties the
 * cache. getPagePosition and findCatalog need documentInfo to be set and the earlier files' pages
 * counted; until then they return 0 or null. Nothing here is synchronized.
 */
package com.elnoren.reader.epub;

import com.elnoren.reader.CBook;
import com.elnoren.reader.db.Preference;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reading screen keeps across its views: the book, the settings (and those waiting to be
 * applied), the document's pages, the reading position and the state of the page count.
 */
public class ReaderState {
    private CBook book;
    private Preference preference;
    private ReaderSettings settings;
    /**
     * A null value means nothing is waiting, so setPendingSettings(null) is how the wait is
     * cleared.
     */
    private ReaderSettings pendingSettings;
    private boolean openFinished;
    private DocumentInfo documentInfo;
    private Bookmark readingBookmark;
    private boolean pageCountLoaded;
    private boolean pageCountLoading;
    private boolean pageCountPending;
    /**
     * Starts from DocumentEvent.createDefault() rather than from null.
     */
    private DocumentEvent documentEvent = DocumentEvent.createDefault();
    /**
     * Copies made by cacheBookmark, so callers' bookmarks stay separate from the cache; searched
     * linearly.
     */
    private final List<Bookmark> cachedBookmarks = new ArrayList<>();

    public CBook getBook() {
        return book;
    }

    public void setBook(CBook book) {
        this.book = book;
    }

    public void setPreference(Preference preference) {
        this.preference = preference;
    }

    public ReaderSettings getSettings() {
        return settings;
    }

    public void setSettings(ReaderSettings settings) {
        this.settings = settings;
    }

    public ReaderSettings getPendingSettings() {
        return pendingSettings;
    }

    public void setPendingSettings(ReaderSettings pendingSettings) {
        this.pendingSettings = pendingSettings;
    }

    public boolean hasPendingSettings() {
        return pendingSettings != null;
    }

    public boolean isOpenFinished() {
        return openFinished;
    }

    public void setOpenFinished(boolean openFinished) {
        this.openFinished = openFinished;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    public Bookmark getReadingBookmark() {
        return readingBookmark;
    }

    public void setReadingBookmark(Bookmark readingBookmark) {
        this.readingBookmark = readingBookmark;
    }

    public boolean isPageCountLoaded() {
        return pageCountLoaded;
    }

    public void setPageCountLoaded(boolean pageCountLoaded) {
        this.pageCountLoaded = pageCountLoaded;
    }

    public void setPageCountLoading(boolean pageCountLoading) {
        this.pageCountLoading = pageCountLoading;
    }

    public boolean isPageCountPending() {
        return pageCountPending;
    }

    public void setPageCountPending(boolean pageCountPending) {
        this.pageCountPending = pageCountPending;
    }

    public DocumentEvent getDocumentEvent() {
        return documentEvent;
    }

    public void setDocumentEvent(DocumentEvent documentEvent) {
        this.documentEvent = documentEvent;
    }

    /**
     * Forgets the page numbers found for bookmarks (the layout changed).
     */
    public void clearCache() {
        cachedBookmarks.clear();
    }

    public void cacheBookmark(Bookmark bookmark) {
        // A bookmark at a place already cached only updates that entry's page number. For example,
        // caching (1, 4, 0) at page 3 and then at page 5 leaves one entry with page 5.
        Bookmark cached = findCachedBookmark(bookmark);
        if (cached != null) {
            cached.pageNumber = bookmark.pageNumber;
        } else {
            // Stores a copy, so later changes to the caller's bookmark do not touch the cache.
            cachedBookmarks.add(new Bookmark(bookmark.fileId, bookmark.contentId, bookmark.offset, bookmark.pageNumber));
        }
    }

    /**
     * The cached bookmark at the same place, with its page number, or null.
     */
    public Bookmark findCachedBookmark(Bookmark bookmark) {
        for (Bookmark b : cachedBookmarks) {
            if (b.location(bookmark)) {
                // Returns the cached object itself, so changing its pageNumber changes the cache.
                return b;
            }
        }
        return null;
    }

    /**
     * The bookmark's 1-based page in the whole book, or 0 while a file before it is not counted.
     */
    public int getPagePosition(Bookmark bookmark) {
        // Page 0 or less means the page within the file is unknown, and a fileId past the file
        // list has no pages to add.
        if (documentInfo == null || bookmark == null || bookmark.pageNumber <= 0
                || bookmark.fileId >= documentInfo.getFiles().size()) {
            return 0;
        }
        // Adds every earlier file's page count to the page within the file. For example, files of
        // 10 and 12 pages and a bookmark in file 2 on page 3 give 3 + 10 + 12 = 25.
        int position = bookmark.pageNumber;
        for (int i = 0; i < bookmark.fileId; i++) {
            FilePages filePages = documentInfo.getFiles().get(i);
            // One uncounted earlier file makes the whole sum unknown, so the result is 0 instead
            // of a number that is too small.
            if (filePages.getPageCount() <= 0) {
                return 0;
            }
            position += filePages.getPageCount();
        }
        return position;
    }

    /**
     * The last catalog entry that starts on or before the page, or null.
     */
    public Catalog findCatalog(EpubPage page) {
        Catalog found = null;
        if (documentInfo == null || page == null) {
            return null;
        }
        int fileId = page.getFilePages().getFileId();
        // Each match overwrites found, so the list's order decides the result. With entries at
        // (file 0, page 1), (1, 1) and (1, 5), a page in file 1 at page 4 gives (1, 1).
        for (Catalog c : documentInfo.getCatalogs()) {
            Bookmark b = c.bookmark;
            // Entries with no known page are skipped. Entries in earlier files always match;
            // entries in the same file match only up to this page.
            if (b != null && b.pageNumber > 0 && (b.fileId < fileId || (b.fileId == fileId && b.pageNumber <= page.getPageNumber()))) {
                found = c;
            }
        }
        return found;
    }
}
