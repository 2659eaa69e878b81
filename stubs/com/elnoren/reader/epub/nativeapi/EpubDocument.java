// SKELETON: the API the view model calls; the engine helper writes the bodies.
package com.elnoren.reader.epub.nativeapi;

import android.graphics.Bitmap;

import com.elnoren.reader.epub.DocumentEventListener;
import com.elnoren.reader.epub.ReaderSettings;

import java.util.List;

public class EpubDocument {
    private static final EpubDocument INSTANCE = new EpubDocument();

    public static EpubDocument get() {
        return INSTANCE;
    }

    public void setOnEventListener(DocumentEventListener listener) {
    }

    /**
     * Opens an .epub (zip), a .txt, or a folder holding an unpacked epub (pdzx); closes the open
     * document first. Throws with a readable message when the file is missing, empty or broken.
     */
    public void openDocument(String path) throws Exception {
    }

    /**
     * Closes the open document (nothing when none is open) and stops the background count.
     */
    public void closeDocument() throws Exception {
    }

    /**
     * Settings for layout and drawing. When the layout changes (ReaderSettings.isLayoutChanged),
     * the pages laid out are dropped and, with a document open, the background count restarts.
     */
    public void setSettings(ReaderSettings settings) {
    }

    public int getFileCount() {
        return 0;
    }

    /**
     * The table of contents in reading order: index 0..n-1 and title; bookmark null.
     */
    public List<Catalog> getCatalogs() {
        return null;
    }

    /**
     * Where entry index of the table of contents points (page number 0).
     */
    public Bookmark getCatalogBookmark(int index) throws Exception {
        return null;
    }

    /**
     * The file's page count under the current settings (at least 1); lays the file out once.
     */
    public int getPageCount(int fileId) throws Exception {
        return 0;
    }

    /**
     * The 1-based page, within its file, that holds the bookmark's place.
     */
    public int getPageNumber(Bookmark bookmark) throws Exception {
        return 0;
    }

    /**
     * The page's start (bookmark with its page number) and text.
     */
    public PageInfo getPageInfo(int fileId, int pageNumber) throws Exception {
        return null;
    }

    /**
     * The page drawn into a bitmap of the settings' width and height.
     */
    public Bitmap drawPage(int fileId, int pageNumber) throws Exception {
        return null;
    }

    /**
     * Counts every file's pages on a background thread, reporting events 0 (started), 5 (percent
     * as text) and 3 (complete); a new call or a layout change starts it over.
     */
    public void startPageCount() {
    }
}
