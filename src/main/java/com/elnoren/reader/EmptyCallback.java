/*
 * Null-object default for CReaderCallback that CReader starts with, so its forwarding calls can
 * run before a host callback is set. Every method ignores its arguments: note and share requests
 * are dropped, and any NoteLoadCallback or DeleteCallback passed in is never called.
 */
package com.elnoren.reader;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

import com.elnoren.reader.epub.NoteLoadCallback;
import com.elnoren.reader.epub.mark.PageMark;

import java.io.File;
import java.util.List;

/**
 * 空对象，作为默认的回调实现
 */
public class EmptyCallback implements CReaderCallback {
    public static final String EMPTY = "";

    @Override
    public void openNote(Activity activity, CBook book, PageMark chapterMarkData, int code) {

    }

    @Override
    public void takeNotes(Activity activity, CBook book, PageMark mark, int code) {

    }

    @Override
    public void share(Activity activity, CBook book, String text, int code) {

    }

    @Override
    public void loadNote(Activity activity, CBook book, PageMark mark, NoteLoadCallback noteLoadCallback) {

    }

    @Override
    public void loadNotes(Activity activity, CBook book, List<PageMark> marks, NoteLoadCallback noteLoadCallback) {

    }

    @Override
    public void deleteNote(Activity activity, CBook book, PageMark mark, DeleteCallback deleteCallback) {

    }

    @NonNull
    @Override
    public String getUserId() {
        // Returns the constant rather than null to honour the @NonNull contract.
        return EMPTY;
    }

    @Override
    public void statisticalAnalysis() {

    }

    @Override
    public boolean unzipPdzx(Application context, File pdzxFileDir, File targetDir) throws Throwable {
        // false reports the unzip as failed, per the interface's return contract.
        return false;
    }
}
