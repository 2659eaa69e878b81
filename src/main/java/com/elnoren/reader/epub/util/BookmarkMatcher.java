package com.elnoren.reader.epub.util;

import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.nativeapi.PageInfo;

import java.util.List;

/**
 * Finds the user's bookmark on a page, and the page text a new bookmark keeps.
 */
public class BookmarkMatcher {
    // Completed by the issue "Bookmarks".

    private static final int CONTENT_LENGTH = 50;
    private static final BookmarkMatcher INSTANCE = new BookmarkMatcher();

    public static BookmarkMatcher getInstance() {
        return INSTANCE;
    }

    /**
     * The bookmark on the page, or null.
     */
    public BookMarks findBookMarks(EpubPage page, List<BookMarks> list) {
        return null;
    }

    /**
     * The start of the page's text, at most 50 characters; "" without page info.
     */
    public String getPageContent(EpubPage page) {
        PageInfo info = page == null ? null : page.getPageInfo();
        if (info == null || info.text == null) {
            return "";
        }
        String text = info.text.trim();
        if (text.length() <= CONTENT_LENGTH) {
            return text;
        }
        int end = Character.isHighSurrogate(text.charAt(CONTENT_LENGTH - 1)) ? CONTENT_LENGTH - 1 : CONTENT_LENGTH;
        return text.substring(0, end);
    }
}
