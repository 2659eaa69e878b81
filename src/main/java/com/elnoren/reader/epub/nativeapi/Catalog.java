package com.elnoren.reader.epub.nativeapi;

/**
 * An entry of the table of contents; bookmark is null until the engine has resolved it.
 */
public class Catalog {
    public int index;
    public String title;
    /**
     * Stays null until the engine resolves it, so anyone jumping to this entry must test it first.
     */
    public Bookmark bookmark;
}
