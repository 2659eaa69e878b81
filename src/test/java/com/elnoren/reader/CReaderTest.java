/*
 * Checks which book formats CReader opens. For EPUB, TXT and PDZX, openBook starts EpubActivity
 * with the book parcelled under ARGS_CBOOK, and the book keeps its format and has its path as its
 * id. For PDF and the format looked up for ".xlsx", no activity starts and the latest toast
 * carries the unsupported-format text. For PDF, getOpenBookIntent also returns null.
 */
package com.elnoren.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elnoren.reader.epub.EpubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CReaderTest {

    @Test
    public void epubTxtAndPdzxBooksOpenTheReaderOtherFormatsNot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (BookFormat format : new BookFormat[]{BookFormat.EPUB, BookFormat.TXT, BookFormat.PDZX}) {
            // The path is "/books/a" followed by the format's string form, and the test expects
            // that same path back as the book's id.
            CReader.openBook(host, TestSupport.book(new File("/books/a" + format), format));
            // getNextStartedActivity removes the intent it returns, so each round of the loop sees
            // only its own start.
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals(EpubActivity.class.getName(), intent.getComponent().getClassName());
            CBook book = intent.getParcelableExtra(CReader.ARGS_CBOOK);
            assertEquals(format, book.getFormat());
            assertEquals("/books/a" + format, book.getId());
        }
        CBook pdf = TestSupport.book(new File("/books/a.pdf"), BookFormat.PDF);
        assertNull(CReader.getOpenBookIntent(host, pdf));
        CReader.openBook(host, pdf);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("该格式暂不支持", ShadowToast.getTextOfLatestToast());
        // Clearing the toast means the xlsx check cannot pass on the toast left by the PDF.
        ShadowToast.reset();
        CReader.openBook(host, TestSupport.book(new File("/books/a.xlsx"), BookFormat.get(".xlsx")));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("该格式暂不支持", ShadowToast.getTextOfLatestToast());
    }
}
