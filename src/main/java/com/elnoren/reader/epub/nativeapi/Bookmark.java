package com.elnoren.reader.epub.nativeapi;

/**
 * A place in the document: file (spine index), content id (paragraph of that file) and offset
 * (character within the paragraph); pageNumber is its 1-based page within the file, 0 while
 * unknown.
 */
public class Bookmark {
    public int fileId;
    public int contentId;
    public int offset;
    /**
     * Copies kept in ReaderState carry the page number found for their place.
     */
    public int pageNumber;

    public Bookmark() {
    }

    public Bookmark(int fileId, int contentId, int offset, int pageNumber) {
        this.fileId = fileId;
        this.contentId = contentId;
        this.offset = offset;
        this.pageNumber = pageNumber;
    }

    /**
     * True when both mark the same place, whatever their page numbers.
     */
    public boolean location(Bookmark b) {
        // A null bookmark is never the same place. pageNumber is not compared, so the cache holds
        // one entry per place.
        return b != null && fileId == b.fileId && contentId == b.contentId && offset == b.offset;
    }
}
