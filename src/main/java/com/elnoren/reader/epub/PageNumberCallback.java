package com.elnoren.reader.epub;

import com.elnoren.reader.epub.nativeapi.Bookmark;

/**
 * Told when the page number of a bookmark that was asked for is known, or could not be found.
 */
public interface PageNumberCallback {
    void onPageNumberLoaded(Bookmark bookmark);

    void onPageNumberFailed(Bookmark bookmark);
}
