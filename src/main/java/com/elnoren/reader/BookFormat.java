package com.elnoren.reader;

/**
 * Book formats the reader knows, by file extension (with the dot).
 */
public enum BookFormat {
    EPUB(".epub"), TXT(".txt"), PDZX(".pdzx");

    private final String extension;

    BookFormat(String extension) {
        this.extension = extension;
    }

    /**
     * Null when the extension is unknown.
     */
    public static BookFormat get(String extension) {
        for (BookFormat format : values()) {
            if (format.extension.equalsIgnoreCase(extension)) {
                return format;
            }
        }
        return null;
    }

    public boolean isEpub() {
        return this == EPUB;
    }

    public boolean isTxt() {
        return this == TXT;
    }

    public boolean isPdzx() {
        return this == PDZX;
    }
}
