package com.elnoren.reader.epub;

import android.graphics.Bitmap;

import com.elnoren.reader.epub.nativeapi.PageInfo;

/**
 * A page of a file (PAGE, numbered from 1), or the placeholder (FILE, number 0) that stands for a
 * file whose pages are not counted yet.
 */
public class EpubPage {
    public enum PageType {FILE, PAGE}

    private final FilePages filePages;
    private final int pageNumber;
    private final PageType pageType;
    private PageInfo pageInfo;
    private Bitmap bitmap;

    public EpubPage(FilePages filePages, int pageNumber, PageType pageType) {
        this.filePages = filePages;
        this.pageNumber = pageNumber;
        this.pageType = pageType;
    }

    public FilePages getFilePages() {
        return filePages;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public PageType getPageType() {
        return pageType;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
