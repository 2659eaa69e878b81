package com.elnoren.reader.epub;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one file: a FILE placeholder until the file is paginated, then its PAGE pages.
 */
public class FilePages {
    private final int fileId;
    private int pageCount;
    private final List<EpubPage> pages = new ArrayList<>();

    public FilePages(int fileId) {
        this.fileId = fileId;
        setPageCount(0);
    }

    public FilePages(int fileId, int pageCount) {
        this.fileId = fileId;
        setPageCount(pageCount);
    }

    /**
     * A count of 0 leaves the placeholder.
     */
    void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        pages.clear();
        // A count of 0 or below, negatives included, leaves one FILE entry numbered 0, so the list
        // is never empty.
        if (pageCount <= 0) {
            pages.add(new EpubPage(this, 0, EpubPage.PageType.FILE));
        }
        // PAGE entries count from 1, so page n sits at index n - 1.
        for (int i = 1; i <= pageCount; i++) {
            pages.add(new EpubPage(this, i, EpubPage.PageType.PAGE));
        }
    }

    public int getFileId() {
        return fileId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<EpubPage> getPages() {
        return pages;
    }
}
