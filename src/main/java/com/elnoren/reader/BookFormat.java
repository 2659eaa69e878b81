package com.elnoren.reader;

/**
 * Book formats known by file extension (with the dot); the reader opens epub, txt and pdzx.
 */
public enum BookFormat {
    /**
     * PDF is recognised by its extension but has no is-method here.
     */
    EPUB(".epub"), TXT(".txt"), PDZX(".pdzx"), PDF(".pdf");

    private final String extension;

    BookFormat(String extension) {
        this.extension = extension;
    }

    /**
     * Null when the extension is unknown.
     */
    public static BookFormat get(String extension) {
        for (BookFormat format : values()) {
            // Case is ignored, so ".EPUB" matches. The dot must be included, and a null argument
            // matches nothing.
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
