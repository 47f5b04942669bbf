/*
 * Robolectric tests of the plain-text export, checking both the file name and the exact text
 * written. Entries are saved through ViewEntryTest.insert, the way the editor saves them, or
 * through legacy, the way an older version did; all of them fall in 2024 at minute 5. The settings
 * screen is driven with the ReminderTest helpers, while single-entry and all-entry exports are
 * also called directly through AppUtils, whose ExportListener hands back the path it wrote. The
 * 24-hour clock switched on partway through textExportFormats changes every date line written
 * after it.
 */
package in.fenridex.diarybook.settings;

import static in.fenridex.diarybook.settings.ReminderTest.idle;
import static in.fenridex.diarybook.settings.ReminderTest.openSettings;
import static in.fenridex.diarybook.settings.ReminderTest.tap;
import static in.fenridex.diarybook.view.ViewEntryTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Scanner;

import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.settings.ActivitySettings;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;

/** Text export. (PDF export cannot run on the host: android.graphics.pdf.PdfDocument has no implementation there.) */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DiaryDatabase db = new DiaryDatabase(app);
    /**
     * Path of the last file an export reported to the listener in textExportFormats; null until
     * the first report.
     */
    private String written;

    @Before
    public void grant() {
        // Granted before each test so that exports here do not stop at the storage permission
        // request, which the viewer's Save as shows in ViewEntryTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An entry of an older version: plain text in description, no db_version. */
    int legacy(int m, int d, int h, String text) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the seconds and milliseconds, so the timestamp is exactly h:05:00
        // on that day and the weekday comes from the real 2024 calendar.
        c.clear();
        c.set(2024, m, d, h, 5);
        // The text fills both leading content fields, while the title and plain text stay null and
        // the version is 0; the new row id comes back as an int.
        return (int) db.insertEntry(new DiaryEntry(-1, 2024, m, d, h, 5, AppUtils.getMonthName(app, m),
                AppUtils.getDayName(app, c.get(Calendar.DAY_OF_WEEK)), c.getTimeInMillis(), text, text,
                0, 0, null, null, 0, null, null, 0, null));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportAllWritesEveryEntry() throws Exception {
        // Inserted out of date order (March, January, April) so that the file order is decided by
        // the export, not by insertion.
        insert(Calendar.MARCH, 2, 9, "First", "<p>Snow</p>", "Snow", null, null, null);
        legacy(Calendar.JANUARY, 5, 18, "Old notes");
        insert(Calendar.APRIL, 7, 10, "", "<p>Rain</p>", "Rain", null, null, null);
        ActivitySettings s = openSettings();
        tap(s, "save_all");
        // Item 0 of the format dialog is the text file.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();

        File[] files = new File(Environment.getExternalStorageDirectory(), "DiaryBook/Export")
                .listFiles((dir, name) -> name.startsWith("Diary_all_") && name.endsWith(".txt"));
        assertEquals(1, files.length);
        String text = read(files[0]);
        // Order check: April's Rain follows the leading date line (index above 0), then March's
        // title and text, then January's legacy entry, so newest first.
        int rain = text.indexOf("Rain"), snow = text.indexOf("First\n\nSnow"), old = text.indexOf("Old notes");
        assertTrue(text, 0 < rain && rain < snow && snow < old);

        // Open: the viewer gets a content URI it may read (a raw file URI is refused on Android 7+)
        s.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        // The \A delimiter makes next() return the whole stream, which must equal the file read
        // directly.
        assertEquals(text, new Scanner(s.getContentResolver().openInputStream(open.getData()), "UTF-8").useDelimiter("\\A").next());
    }

    /** Rule: what the text file of one entry and of all entries holds. */
    @Test
    public void textExportFormats() throws Exception {
        ExportListener done = new ExportListener() {
            @Override
            public void showExportSnackbar(String path, int format) {
                written = path;
            }
        };
        ActivitySettings s = openSettings();
        int titled = insert(Calendar.MARCH, 2, 9, "First", "<p>Snow <b>day</b></p>", "Snow day", null, null, null);
        int untitled = insert(Calendar.APRIL, 7, 22, "", "<p>Rain</p>", "Rain", null, null, null);
        int old = legacy(Calendar.JANUARY, 5, 18, "Old notes");

        // One entry: its date line with the weekday, a blank line, then the title block (if any) and the plain text.
        AppUtils.exportEntry(s, db.getEntry(untitled), 0, done);
        // The file name comes from the entry's date and 24-hour time: 22:05 on 7 April becomes
        // 2024-04-07_22-05.
        assertTrue(written.endsWith("/DiaryBook/Export/Diary_2024-04-07_22-05.txt"));
        assertEquals("10:05 PM, Sunday, 7 April 2024\n\nRain", read(new File(written)));
        // From here on the 24-hour clock applies, so 18:05 stays 18:05 rather than 6:05 PM.
        LApplication.putBoolean("rail_time", true);
        AppUtils.exportEntry(s, db.getEntry(old), 0, done);
        // A legacy entry exports its description text, with no title block because its title is
        // null.
        assertEquals("18:05, Friday, 5 January 2024\n\nOld notes", read(new File(written)));
        AppUtils.exportEntry(s, db.getEntry(titled), 0, done);
        // The plain field is written, so the HTML bold tags do not appear; the title and text are
        // split by a blank line.
        assertEquals("09:05, Saturday, 2 March 2024\n\nFirst\n\nSnow day", read(new File(written)));

        // All entries: newest first, each as above without the weekday, two blank lines apart.
        AppUtils.saveEntries(s, db.getAllSummaries(), 0, done);
        // The expected text shows blocks joined by three newlines in April, March, January order,
        // with nothing after the last block.
        assertEquals("22:05, 7 April 2024\n\nRain\n\n\n"
                + "09:05, 2 March 2024\n\nFirst\n\nSnow day\n\n\n"
                + "18:05, 5 January 2024\n\nOld notes", read(new File(written)));
    }
}
