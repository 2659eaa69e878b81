package com.elnoren.reader.util;

import com.elnoren.reader.CReader;
import com.elnoren.reader.epub.EpubViewModel;

/**
 * Sync of notes and bookmarks is on once the host has given the HTTP parameters (CReader.initHTTP)
 * and a user is signed in.
 */
public class SyncUtil {

    public static boolean isSyncEnabled() {
        return CReader.get().getCookieHandler() != null && !StringUtil.isEmpty(CReader.get().getUserPuid());
    }

    /**
     * Sync is on and the book has an id.
     */
    public static boolean canSync(EpubViewModel viewModel) {
        // Checks the book for null before reading its id.
        return isSyncEnabled() && viewModel.getState().getBook() != null
                && !StringUtil.isEmpty(viewModel.getState().getBook().getId());
    }
}
