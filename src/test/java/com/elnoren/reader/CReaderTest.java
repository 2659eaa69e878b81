package com.elnoren.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elnoren.reader.epub.EpubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CReaderTest {

    @Test
    public void epubTxtAndPdzxBooksOpenTheReaderOtherFormatsNot() {
        Application app = RuntimeEnvironment.getApplication();
        for (BookFormat format : new BookFormat[]{BookFormat.EPUB, BookFormat.TXT, BookFormat.PDZX}) {
            CReader.openBook(app, TestSupport.book(new File("/books/a" + format), format));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(EpubActivity.class.getName(), intent.getComponent().getClassName());
            CBook book = intent.getParcelableExtra(CReader.ARGS_CBOOK);
            assertEquals(format, book.getFormat());
            assertEquals("/books/a" + format, book.getId());
        }
        CBook pdf = TestSupport.book(new File("/books/a.pdf"), BookFormat.PDF);
        assertNull(CReader.getOpenBookIntent(app, pdf));
        CReader.openBook(app, pdf);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("该格式暂不支持", ShadowToast.getTextOfLatestToast());
    }
}
