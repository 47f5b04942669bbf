/*
 * UI tests for the main list screen, plus shared helpers that the other list tests use. insert()
 * saves an entry through DiaryDatabase, list() drains the main looper and returns the list view,
 * and shown() reads the header and title texts of the bound rows in order. The h1200dp qualifier
 * gives a tall screen so more rows are laid out as children at once. Each test inserts data,
 * builds ActivityMain, then clicks rows, menu items, a dialog or the snackbar and checks both the
 * screen and the database.
 */
package in.fenridex.diarybook.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.ui.viewentry.FragmentViewEntry;
import in.fenridex.diarybook.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EntryListTest {

    @Before
    public void clearFilter() {
        // selectedTags is static and keeps its value between tests in the same run.
        ActivityMain.selectedTags.clear();
    }

    /** Saves an entry the way the editor does; day d of 0-based month m, at 10:00. */
    static int insert(int y, int m, int d, String title, int starred, String tags, String images) {
        Context ctx = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the stored time is exactly 10:00 local on
        // that day.
        c.clear();
        c.set(y, m, d, 10, 0);
        // The title with " text" appended is passed both as plain text and wrapped in <p> as HTML.
        // The id that insertEntry returns is cast to int for callers that compare it with intent
        // extras.
        return (int) new DiaryDatabase(ctx).insertEntry(new DiaryEntry(-1, y, m, d, 10, 0,
                AppUtils.getMonthName(ctx, m), AppUtils.getDayName(ctx, c.get(Calendar.DAY_OF_WEEK)),
                c.getTimeInMillis(), title + " text", "<p>" + title + " text</p>", starred, 0, title, title + " text",
                0, tags, images, 2, null));
    }

    static RecyclerView list(ActivityMain a) {
        // Lets the list's posted loading and binding finish before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.rv_dairy_list);
    }

    /** The month headers and titles on screen, top to bottom. */
    static List<String> shown(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Header rows are recognised by tv_month; every other row is read through tv_title.
            TextView t = row.findViewById(R.id.tv_month) != null ? row.findViewById(R.id.tv_month) : row.findViewById(R.id.tv_title);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void monthHeadersAndPaging() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, Calendar.JANUARY, 1);
        for (int i = 1; i <= 60; i++) {
            // Sixty consecutive days from January 1: E1..E31 fall in January, E32..E59 in February
            // (2023 has 28 days), and E60 on March 1.
            insert(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), "E" + i, 0, null, null);
            c.add(Calendar.DATE, 1);
        }
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RecyclerView rv = list(a);
        List<String> top = shown(rv);
        assertEquals("March 2023", top.get(0));
        assertEquals("E60", top.get(1));
        assertEquals("February 2023", top.get(2));
        // first page: 50 entries and their 3 months; one of them is deleted before paging on
        assertEquals(53, rv.getAdapter().getItemCount());
        // Child 3 is E59, after the March header, E60 and the February header.
        rv.getChildAt(3).findViewById(R.id.tv_delete).performClick();
        // Scrolling near the end makes the list load the next page. E10..E1 join the 52 remaining
        // rows, giving 62 rows with no new header.
        rv.scrollToPosition(51);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(62, rv.getAdapter().getItemCount());
        rv.scrollToPosition(61);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> bottom = shown(rv);
        assertEquals("E1", bottom.get(bottom.size() - 1));
    }

    @Test
    public void sortFromMenu() {
        insert(2023, 0, 5, "Old", 0, null, null);
        insert(2023, 2, 5, "New", 0, null, null);
        insert(2023, 1, 5, "Mid", 0, null, null);
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The default order is newest first, whatever the insertion order.
        assertEquals(Arrays.asList("March 2023", "New", "February 2023", "Mid", "January 2023", "Old"), shown(list(a)));
        shadowOf(a).clickMenuItem(R.id.action_main_oldest_first);
        assertEquals(Arrays.asList("January 2023", "Old", "February 2023", "Mid", "March 2023", "New"), shown(list(a)));
        shadowOf(a).clickMenuItem(R.id.action_main_newest_first);
        assertEquals("New", shown(list(a)).get(1));
    }

    @Test
    public void starredFilter() {
        insert(2023, 0, 5, "Plain", 0, null, null);
        insert(2023, 0, 6, "Liked", 0, null, null);
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RecyclerView rv = list(a);
        // Child 1 is "Liked", the newer of the two entries under the single header.
        rv.getChildAt(1).findViewById(R.id.iv_star).performClick();
        shadowOf(a).clickMenuItem(R.id.action_main_starred_only);
        assertEquals(Arrays.asList("January 2023", "Liked"), shown(list(a)));
        shadowOf(a).clickMenuItem(R.id.action_main_all_entries);
        assertEquals(Arrays.asList("January 2023", "Liked", "Plain"), shown(list(a)));
    }

    @Test
    public void tagFilterDialog() {
        insert(2023, 0, 5, "Work", 0, "work;", null);
        insert(2023, 0, 6, "Home", 0, "home;", null);
        insert(2023, 0, 7, "Both", 0, "home;work;", null);
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_main_filter_tags);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // idleFor advances the main looper's clock by 300 ms, so work the dialog posts with a
        // delay also runs, which a plain idle() would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView tags = dialog.findViewById(R.id.rv_tags_search);
        // Tags are listed as "+ name", with "home" in the first row.
        assertEquals("+ home", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_tag)).getText().toString());
        // Clicking the second tag and confirming filters the list to the entries carrying it:
        // "Both" and "Work", newer first.
        tags.getChildAt(1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("January 2023", "Both", "Work"), shown(list(a)));
        // The tag bar is shown once a filter is applied.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rv_tags).getVisibility());
    }

    @Test
    public void deleteAndUndoKeepsImages() throws Exception {
        // An empty file in the images directory stands as the picture that the "Pics" entry names.
        File dir = new File(FragmentViewEntry.imagesPath);
        dir.mkdirs();
        File pic = new File(dir, "a.jpeg");
        pic.createNewFile();
        insert(2023, 0, 5, "Other", 0, null, null);
        insert(2023, 0, 6, "Pics", 0, null, "a.jpeg");
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RecyclerView rv = list(a);
        // Child 1 is "Pics", the newer entry.
        rv.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        assertEquals(Arrays.asList("January 2023", "Other"), shown(list(a)));
        // The deleted row is gone from the database, not only from the list, while undo is still
        // offered.
        assertEquals(1, new DiaryDatabase(a).getEntryCount());
        TextView message = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.message_entry_deleted), message.getText().toString());
        // The snackbar's undo action puts the entry back and the list returns to its order.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList("January 2023", "Pics", "Other"), shown(list(a)));
        // the restored row opens the restored entry, which keeps its images
        list(a).getChildAt(1).performClick();
        int id = shadowOf(a).getNextStartedActivity().getIntExtra("entry_id", -1);
        // The intent id points at the restored row, which still names the image.
        assertEquals("a.jpeg", new DiaryDatabase(a).getEntry(id).images);
        // deleting another entry and letting its snackbar time out leaves them on disk
        list(a).getChildAt(2).findViewById(R.id.tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(pic.exists());
        // deleting it again without undo removes them once the offer times out
        list(a).getChildAt(1).findViewById(R.id.tv_delete).performClick();
        // The file stays right after the delete, since undo is still possible; it is removed only
        // after the timeout.
        assertTrue(pic.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(pic.exists());
    }
}
