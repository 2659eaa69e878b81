package com.elnoren.reader.epub.util;

import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.nativeapi.Bookmark;
import com.elnoren.reader.epub.nativeapi.PageInfo;

import java.util.List;

/**
 * Finds the user's bookmark on a page, and the page text a new bookmark keeps.
 */
public class BookmarkMatcher {
    private static final int CONTENT_LENGTH = 50;
    private static final BookmarkMatcher INSTANCE = new BookmarkMatcher();

    public static BookmarkMatcher getInstance() {
        return INSTANCE;
    }

    /**
     * The bookmark (not deleted) whose place is on the page: in its file, from the page's start up
     * to its end (walked along the page's text; the last page of a file holds the file's end), or
     * null.
     */
    public BookMarks findBookMarks(EpubPage page, List<BookMarks> list) {
        // A missing page, page info, start or list gives null rather than throwing.
        PageInfo info = page == null ? null : page.getPageInfo();
        if (info == null || info.bookmark == null || list == null) {
            return null;
        }
        Bookmark start = info.bookmark;
        int contentId = start.contentId;
        int offset = start.offset;
        String text = info.text == null ? "" : info.text;
        // Walks the text to find where the page ends. For example, a start of (3, 10) with text
        // "ab\ncd" ends at (4, 2).
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                contentId++;
                offset = 0;
            } else {
                offset++;
            }
        }
        long from = place(start.contentId, start.offset);
        long to = place(contentId, offset);
        // Only the file's last page also takes a bookmark exactly at its end. Otherwise that place
        // belongs to the next page's start.
        boolean last = page.getPageNumber() >= page.getFilePages().getPageCount();
        for (BookMarks b : list) {
            long at = place(b.getContentId(), b.getOffset());
            // Deleted entries are skipped, and the first match in list order wins.
            if (b.getOperation() != BookMarks.OPERATION.DELETE.ordinal() && b.getFileId() == start.fileId
                    && at >= from && (at < to || (last && at == to))) {
                return b;
            }
        }
        return null;
    }

    /**
     * Puts the content id in the high 32 bits, so places order by content id, then by offset. For
     * example, (2, 5) becomes 2·2^32 + 5. This order only holds while the offset is non-negative.
     */
    private static long place(int contentId, int offset) {
        return ((long) contentId << 32) + offset;
    }

    /**
     * The start of the page's text, at most 50 characters; "" without page info.
     */
    public String getPageContent(EpubPage page) {
        PageInfo info = page == null ? null : page.getPageInfo();
        if (info == null || info.text == null) {
            return "";
        }
        // Trims before measuring, so leading blank lines don't use up the 50 characters.
        String text = info.text.trim();
        if (text.length() <= CONTENT_LENGTH) {
            return text;
        }
        // If the 50th char is a high surrogate, the cut is made at 49 so a surrogate pair is never
        // split.
        int end = Character.isHighSurrogate(text.charAt(CONTENT_LENGTH - 1)) ? CONTENT_LENGTH - 1 : CONTENT_LENGTH;
        return text.substring(0, end);
    }
}
