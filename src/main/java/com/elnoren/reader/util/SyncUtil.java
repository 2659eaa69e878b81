package com.elnoren.reader.util;

import com.elnoren.reader.epub.EpubViewModel;

// Completed by the issue "Sync of notes and bookmarks".
public class SyncUtil {

    public static boolean isSyncEnabled() {
        return false;
    }

    public static boolean canSync(EpubViewModel viewModel) {
        return false;
    }
}
