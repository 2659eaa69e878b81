package com.elnoren.reader;

/**
 * Handed to the host's deleteNote; CReader passes none, so no result comes back from it.
 */
public interface DeleteCallback {
}
