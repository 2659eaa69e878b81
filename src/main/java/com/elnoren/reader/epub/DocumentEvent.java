/*
 * Holds one engine event's type and text data, plus a progress value that is set separately. Type
 * 3 counts as completed, and createDefault gives type 0, no data and progress 0.
 */
package com.elnoren.reader.epub;

/**
 * The last pagination event of the engine, with its progress in percent.
 */
public class DocumentEvent {
    private final int type;
    private final String data;
    /**
     * The only field that can change after construction.
     */
    private float progress;

    public DocumentEvent(int type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Pagination started, nothing counted yet.
     */
    public static DocumentEvent createDefault() {
        return new DocumentEvent(0, null);
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isCompleted() {
        return type == 3;
    }

    @Override
    public String toString() {
        return "DocumentEvent{type=" + type + ", data=" + data + ", progress=" + progress + "}";
    }
}
