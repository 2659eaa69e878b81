package com.elnoren.reader;

/**
 * Registered with CReader.addReadEventListener; told when the shown page changes.
 */
public interface CReadEventListener {
    /**
     * Both indexes are page indexes: the page shown before and the page shown now.
     */
    void onFlipPage(CBook book, int lastPageIndex, int pageIndex);
}
