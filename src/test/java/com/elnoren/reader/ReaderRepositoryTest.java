/*
 * Exercises ReaderRepository's preference and reading-record storage under Robolectric, with the
 * singletons reset before each test so the repository is built for that test's application.
 * LiveData results are read through TestSupport.await, which skips loading results, and the find
 * methods are read directly. The tests cover saving, updating, lookups of missing rows, a save
 * whose incoming page values are kept out of the stored record, and saves that fail coming back as
 * error results.
 */
package com.elnoren.reader;

import static org.junit.Assert.*;

import com.elnoren.reader.db.Preference;
import com.elnoren.reader.db.ReadingRecord;
import com.elnoren.reader.epub.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderRepositoryTest {
    private ReaderRepository repository;

    @Before
    public void setUp() throws Exception {
        // Without this reset, getInstance would return the instance built for an earlier test's
        // application.
        TestSupport.resetSingletons();
        repository = ReaderRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Text level and brightness are fixed at 4 and 70, so only the user, style and font differ
     * between cases.
     */
    private static Preference preference(String user, int style, String font) {
        Preference p = new Preference();
        p.setUserId(user);
        p.setStyle(style);
        p.setTextLevel(4);
        p.setBrightness(70);
        p.setFontId_ZH(font);
        return p;
    }

    /**
     * Every record is for user "u" and book "b", so repeated saves land on the same stored record.
     */
    private static ReadingRecord record(int pageNumber, int pageCount, String mark) {
        ReadingRecord r = new ReadingRecord();
        r.setUserId("u");
        r.setBookId("b");
        r.setPageNumber(pageNumber);
        r.setPageCount(pageCount);
        r.setMark(mark);
        return r;
    }

    @Test
    public void preferenceIsSavedFoundObservedAndUpdated() throws Exception {
        // Nothing has been saved for "u" yet, so the awaited value is null.
        assertNull(TestSupport.await(repository.getPreference("u")));
        assertTrue(TestSupport.await(repository.savePreference(preference("u", 2, "serif"))).isSuccess());
        Preference found = repository.findPreference("u");
        assertEquals(Arrays.asList(2, 4, 70, "serif"),
                Arrays.asList(found.getStyle(), found.getTextLevel(), found.getBrightness(), found.getFontId_ZH()));
        assertEquals(2, TestSupport.await(repository.getPreference("u")).getStyle());
        // A second save for the same user replaces the stored style, and 2 becomes 3.
        assertTrue(TestSupport.await(repository.savePreference(preference("u", 3, null))).isSuccess());
        assertEquals(3, repository.findPreference("u").getStyle());
        assertTrue(TestSupport.await(repository.updatePreference(preference("u", 1, "monospace"))).isSuccess());
        assertEquals("monospace", repository.findPreference("u").getFontId_ZH());
        // Updating a user that has no saved preference still succeeds, and "v" can be found
        // afterwards.
        assertTrue(TestSupport.await(repository.updatePreference(preference("v", 1, null))).isSuccess());
        assertEquals(1, repository.findPreference("v").getStyle());
        assertNull(repository.findPreference("w"));
    }

    @Test
    public void readingRecordKeepsItsPagesWhenTheIncomingOnesAreUnknown() throws Exception {
        assertTrue(TestSupport.await(repository.saveReadingRecord(record(35, 120, "m1"))).isSuccess());
        assertEquals("m1", TestSupport.await(repository.getReadingRecord("u", "b")).getMark());
        // Example: saving (0, 130, "m2") over (35, 120, "m1") leaves the record at 35, 120, "m2",
        // so with page number 0 only the mark is taken.
        assertTrue(TestSupport.await(repository.saveReadingRecord(record(0, 130, "m2"))).isSuccess());
        ReadingRecord r = repository.findReadingRecord("u", "b");
        assertEquals(Arrays.asList(35, 120, "m2"), Arrays.asList(r.getPageNumber(), r.getPageCount(), r.getMark()));
        // With a nonzero page number, both page values are taken: 40 and 130.
        assertTrue(TestSupport.await(repository.saveReadingRecord(record(40, 130, "m3"))).isSuccess());
        r = repository.findReadingRecord("u", "b");
        assertEquals(Arrays.asList(40, 130), Arrays.asList(r.getPageNumber(), r.getPageCount()));
        assertNull(repository.findReadingRecord("u", "other"));
    }

    @Test
    public void failuresComeBackAsErrors() throws Exception {
        // A preference with a null user id fails to save, and the result is an error with a
        // message and false data.
        Result<Boolean> result = TestSupport.await(repository.savePreference(preference(null, 0, null)));
        assertTrue(result.isError());
        assertNotNull(result.getMessage());
        assertFalse(result.getData());
        // A blank ReadingRecord, with no user or book id, also comes back as an error.
        result = TestSupport.await(repository.saveReadingRecord(new ReadingRecord()));
        assertTrue(result.isError());
        assertNotNull(result.getMessage());
    }
}
