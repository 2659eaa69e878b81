package com.elnoren.reader.epub;

/**
 * Handed to the host by CReader.loadNote / loadNotes, which reports through it.
 */
public interface NoteLoadCallback {
}
