package com.elnoren.reader.epub;

/**
 * Events of the document engine: 0 pagination started, 5 progress (percent as text), 3 complete.
 */
public interface DocumentEventListener {
    void onEvent(int what, String obj);
}
