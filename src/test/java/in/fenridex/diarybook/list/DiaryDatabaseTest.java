/*
 * Tests DiaryDatabase through an EntryAdapter that records everything it is handed as strings in
 * rows, so the asserts compare the exact sequence the list would show. Headers become "Month
 * Year", and entries become their title, with "*" when the entry is flagged as the first of a new
 * month. Each test inserts rows with EntryListTest.insert and then calls a read, search or tag
 * query. Repeated calls without reset() append the next page, and reset() empties rows, as the
 * asserts after it show. ActivityMain.selectedTags is static state read by the tag query.
 */
package in.fenridex.diarybook.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.fenridex.diarybook.adapter.EntryAdapter;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.model.MonthHeader;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.ui.main.ActivityMain;

/** DiaryDatabase's paging, search and tag query, read through the rows it hands to the list. */
@RunWith(RobolectricTestRunner.class)
public class DiaryDatabaseTest {

    /**
     * Written only by the adapter overrides below; it is the whole observable output of each
     * query.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * Built with the recording adapter. Direct reads elsewhere use a plain new DiaryDatabase(ctx)
     * instead.
     */
    private final DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication(),
            new EntryAdapter(RuntimeEnvironment.getApplication()) {
                @Override
                public void addHeader(MonthHeader header) {
                    rows.add(header.getMonthName() + " " + header.getYear());
                }

                @Override
                public void addEntry(Entry entry) {
                    rows.add(entry.getTitle() + (entry.isNewMonth() ? "*" : ""));
                }

                @Override
                public void clear() {
                    rows.clear();
                }
            });

    @Test
    public void readEntriesPagesFiftyAtATime() {
        // 60 entries, 1 to 30 in March and 31 to 60 in April; every tenth starred
        int[] ids = new int[61];
        for (int i = 1; i <= 60; i++) {
            // Month index 2 + (i - 1) / 30 gives March for i 1..30 and April for 31..60, and the
            // day runs 1..30. For example, i = 31 is April 1. Every i divisible by 10 is starred.
            ids[i] = EntryListTest.insert(2023, 2 + (i - 1) / 30, (i - 1) % 30 + 1, "E" + i, i % 10 == 0 ? 1 : 0, null, null);
        }
        // The first page is 50 entries, E60 down to E11, plus the April and March headers, which
        // makes 52 rows.
        db.readEntries("DESC", 0);
        assertEquals(52, rows.size());
        // The "*" marks the first entry under a header, not the star flag: E59 is unstarred and
        // the ascending list below shows E20 and E30 starred without it.
        assertEquals(Arrays.asList("April 2023", "E60*", "E59"), rows.subList(0, 3));
        // Index 0 is the April header and 1..30 are E60..E31, so the March header is at 31 and E30
        // at 32.
        assertEquals(Arrays.asList("March 2023", "E30*"), rows.subList(31, 33));
        // The 52nd row, index 51, is the 50th entry, E11.
        assertEquals("E11", rows.get(51));
        // a shown row deleted, one deleted and restored: the next page still starts right after E11
        db.deleteEntry(ids[55], false);
        db.restoreDeletedEntry();
        db.deleteEntry(ids[50], false);
        // The second page is appended after the first 52 rows instead of replacing them.
        db.readEntries("DESC", 0);
        // the month that runs on into the second page gets no second header
        assertEquals(Arrays.asList("E10", "E9"), rows.subList(52, 54));
        // Rows 52..61 are the last ten entries, E10 down to E1, for 62 in total.
        assertEquals("E1", rows.get(61));
        db.readEntries("DESC", 0);
        // Once everything is read, a further call adds nothing.
        assertEquals(62, rows.size());

        db.reset();
        // With 1 as the second argument only starred entries come back, as the expected list
        // shows. E50 is missing because it was deleted above and not restored.
        db.readEntries("ASC", 1);
        assertEquals(Arrays.asList("March 2023", "E10*", "E20", "E30", "April 2023", "E40*", "E60"), rows);
    }

    @Test
    public void searchMatchesTitleAndPlainTextInPages() {
        Context ctx = RuntimeEnvironment.getApplication();
        // insert() stores "<p>T text</p>" as HTML and "T text" as plain text
        EntryListTest.insert(2023, 0, 1, "Rainy walk", 0, null, null);
        EntryListTest.insert(2023, 0, 2, "Sunny", 0, null, null);
        int brain = EntryListTest.insert(2023, 1, 3, "Brain", 0, null, null);
        // The match ignores case and finds substrings: "RAIN" hits "Brain" and "Rainy walk" but
        // not "Sunny". Newer matches come first because of DESC.
        db.searchEntries("RAIN", "DESC");
        assertEquals(Arrays.asList("February 2023", "Brain*", "January 2023", "Rainy walk*"), rows);
        db.reset();
        // "p>" occurs only in the stored HTML. This call and the empty search that follows
        // together leave no rows.
        db.searchEntries("p>", "DESC"); // the markup is not searched
        db.searchEntries("", "DESC");
        assertEquals(0, rows.size());

        for (int i = 0; i < 55; i++) {
            // 55 entries all in June 2022, on days 1..28 repeating.
            EntryListTest.insert(2022, 5, 1 + i % 28, "Match " + i, 0, null, null);
        }
        db.reset();
        db.searchEntries("match", "DESC");
        // The first search page is 50 matches under a single June 2022 header, which makes 51
        // rows.
        assertEquals(51, rows.size());
        db.searchEntries("match", "DESC");
        // The second call appends the remaining 5 matches without another header.
        assertEquals(56, rows.size());

        // the entry screen's swipe walks to older and newer matches around the opened one
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(brain));
        // Calls are made with true and then with false from Brain. Only "Rainy walk" is another
        // "rain" match, and it is older, so exactly one id is added after Brain.
        db.loadAdjacentEntries(ids, true, true, "rain");
        db.loadAdjacentEntries(ids, false, true, "rain");
        assertEquals(2, ids.size());
        assertEquals("Rainy walk", new DiaryDatabase(ctx).getEntry(ids.get(1)).title);
    }

    @Test
    public void readByTagsNeedsEverySelectedTag() {
        // Tags are stored as names each followed by ';'.
        EntryListTest.insert(2023, 0, 1, "Work", 0, "work;", null);
        EntryListTest.insert(2023, 0, 2, "Home", 0, "home;", null);
        EntryListTest.insert(2023, 1, 3, "Both", 0, "home;work;", null);
        EntryListTest.insert(2023, 1, 4, "None", 0, null, null);
        ActivityMain.selectedTags.clear();
        ActivityMain.selectedTags.add("work");
        db.readByTags();
        // With only "work" selected, both entries that carry it are listed, newest month first.
        assertEquals(Arrays.asList("February 2023", "Both*", "January 2023", "Work*"), rows);
        db.reset();
        ActivityMain.selectedTags.add("home");
        db.readByTags();
        // Cleared before the assert so that a failure cannot leave the static selection set for
        // later tests.
        ActivityMain.selectedTags.clear();
        // With "work" and "home" both selected, only the entry carrying both remains.
        assertEquals(Arrays.asList("February 2023", "Both*"), rows);
        // "None" has a null tags column, which must not show up as a tag named "null".
        assertFalse(db.getAllTags().contains("null"));
    }

    @Test
    public void starOrPicturesKeepAnOlderEntrySearchable() {
        int id = EntryListTest.insert(2023, 0, 1, "Old", 0, null, null);
        // a row carried over by the upgrade: plain text in description, no title or db_version
        db.getWritableDatabase().execSQL("UPDATE DairyTable_personal_fenridex SET description = 'Old diary',"
                + " title = NULL, plain_description = NULL, db_version = NULL");
        db.setStarredFlag(true, id);
        db.setImages(id, "a.jpg");
        assertEquals("Old diary", db.getEntryText(id));
        db.searchEntries("diary", "DESC");
        // Two rows: the month header and the old entry, found through its description text after
        // the star and image writes.
        assertEquals(2, rows.size());
    }
}
