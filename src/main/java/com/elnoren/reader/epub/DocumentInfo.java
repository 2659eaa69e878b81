package com.elnoren.reader.epub;

import com.elnoren.reader.epub.nativeapi.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The opened document: its files' pages and its table of contents.
 */
public class DocumentInfo {
    private List<FilePages> files = new ArrayList<>();
    private List<Catalog> catalogs = new ArrayList<>();

    public List<FilePages> getFiles() {
        return files;
    }

    public void setFiles(List<FilePages> files) {
        this.files = files;
    }

    public List<Catalog> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(List<Catalog> catalogs) {
        this.catalogs = catalogs;
    }

    /**
     * Drops the pagination: every file goes back to its placeholder, and catalog page numbers are
     * unknown again.
     */
    public void clear() {
        for (int i = 0; i < files.size(); i++) {
            files.set(i, new FilePages(files.get(i).getFileId()));
        }
        for (Catalog catalog : catalogs) {
            if (catalog.bookmark != null) {
                catalog.bookmark.pageNumber = 0;
            }
        }
    }

    public void setPageCount(int fileId, int count) {
        files.set(fileId, new FilePages(fileId, count));
    }

    /**
     * The entry with the same index, or null.
     */
    public Catalog findCatalog(Catalog catalog) {
        for (Catalog c : catalogs) {
            if (c.index == catalog.index) {
                return c;
            }
        }
        return null;
    }
}
