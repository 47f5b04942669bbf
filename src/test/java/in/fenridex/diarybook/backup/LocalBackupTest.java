/*
 * Drives the settings screen's backup and import under Robolectric and checks the diary table
 * afterwards. The first test backs up one entry, adds a second, then imports the backup through
 * the file picker in replace mode, so only the first survives. The second test writes a backup
 * database by hand and runs DatabaseRestoreTask directly, first merging, then replacing. Helpers
 * add entries, read the plain texts in insert order, tap preferences and dialog rows, and pump the
 * main looper while background work finishes.
 */
package in.fenridex.diarybook.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.task.DatabaseRestoreTask;
import in.fenridex.diarybook.ui.settings.ActivityFilePicker;
import in.fenridex.diarybook.ui.settings.ActivitySettings;

/** Settings → local backup: back up to the device, then import that file through the file picker. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupThenImportWithReplaceRestoresTheBackedUpDiary() throws Exception {
        // Granted before anything runs, since the backup is written under external storage and the
        // import lists files there.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        addEntry("kept in backup", 1000L);
        // setup yields a resumed activity, so the preference fragment's view, which
        // clickPreference searches, exists.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings);

        // Back up to device storage
        ShadowToast.reset();
        clickPreference(fragment, "local_backup");
        // Row 0 of the local backup dialog is the device backup; row 1, used below, is the import.
        chooseItem(0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // listFiles gives null if the folder was never created, so a backup that wrote nothing
        // fails here rather than at the count.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "DiaryBook/Backup").listFiles();
        assertEquals(1, backups.length);
        assertEquals("Backup saved to " + backups[0].getPath(), ShadowToast.getTextOfLatestToast());

        // Written after the backup, so the replace restore below must remove it.
        addEntry("written after backup", 2000L);

        // Import a backup file: the import screen opens the file picker in the backup folder
        clickPreference(fragment, "local_backup");
        chooseItem(1);
        // Each screen only records the intent it starts; the test builds the next activity from
        // that intent by hand.
        Intent importIntent = shadowOf(settings).getNextStartedActivity();
        ActivityFilePicker importer = Robolectric.buildActivity(ActivityFilePicker.class, importIntent).setup().get();
        Intent pickIntent = shadowOf(importer).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pickIntent).setup().get();
        // The picker's list is the first child of its content view; the isFinishing check below
        // shows the click on row 0 ended the picker.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the import screen, as the system would on return.
        shadowOf(importer).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Row 1 of the mode list is replace; the positive button of the dialog that follows
        // confirms it.
        chooseItem(1); // replace
        // Reset here so the wait below sees only the restore's toast; the backup toast from above
        // would otherwise end it at once.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertTrue(importer.isFinishing());
        // Replace leaves only the backed-up entry; the one written after the backup is gone.
        assertEquals(Arrays.asList("kept in backup"), diaryTexts());
    }

    /** Merge adds only what the diary lacks (same time and text); replace leaves exactly the backup. */
    @Test
    public void restoreMergeSkipsDuplicatesAndReplaceReplacesAll() throws Exception {
        // Only the columns this test checks are created in the hand-made backup.
        File backup = new File(app.getCacheDir(), "backup.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        db.execSQL("CREATE TABLE DairyTable_personal_fenridex (entry_id INTEGER PRIMARY KEY, date_time INTEGER,"
                + " description TEXT, plain_description TEXT)");
        // Three rows: one equal to a diary entry in time and text, one with the same time but
        // other text, one found only in the backup.
        for (Object[] row : new Object[][]{{1000L, "same"}, {1000L, "same time, other text"}, {3000L, "only in backup"}}) {
            ContentValues values = new ContentValues();
            values.put("date_time", (Long) row[0]);
            values.put("description", "<p>" + row[1] + "</p>");
            values.put("plain_description", (String) row[1]);
            db.insert("DairyTable_personal_fenridex", null, values);
        }
        db.close();
        addEntry("same", 1000L);
        addEntry("only in diary", 2000L);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        restore(activity, backup, 0);
        // Merge keeps the diary rows first, skips the backup's duplicate of "same" at 1000, and
        // appends the other two backup rows in backup order, giving four.
        assertEquals(Arrays.asList("same", "only in diary", "same time, other text", "only in backup"), diaryTexts());

        restore(activity, backup, 1);
        // Replace turns the table into exactly the three backup rows, so "only in diary" is gone.
        assertEquals(Arrays.asList("same", "same time, other text", "only in backup"), diaryTexts());
    }

    private void restore(Activity activity, File backup, int mode) throws Exception {
        ShadowToast.reset();
        // Mode 0 merges and 1 replaces; the task reports back with a toast, which the wait watches
        // for.
        new DatabaseRestoreTask(activity, null, backup.getPath(), mode, 0).execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
    }

    private void addEntry(String text, long time) {
        // Only the time and the text fields vary; every other value is the same for all entries
        // added here.
        new DiaryDatabase(app).insertEntry(new DiaryEntry(0, 2024, 0, 1, 10, 0, "January", "Monday", time,
                text, "<p>" + text + "</p>", 0, 0, "", text, 0, "", "", 2, null));
    }

    private List<String> diaryTexts() {
        List<String> texts = new ArrayList<>();
        Cursor cursor = new DiaryDatabase(app).getReadableDatabase().rawQuery(
                "SELECT plain_description FROM DairyTable_personal_fenridex ORDER BY entry_id", null);
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(0));
        }
        cursor.close();
        return texts;
    }

    /**
     * Finds the row whose preference has this key in the fragment's list adapter, taps it and
     * idles the looper so the dialog it opens is showing; an unknown key fails the test.
     */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Taps a row of the latest dialog's list, then lets the resulting main-thread work run.
     */
    private static void chooseItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background task has reported back (bounded). */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 500 tries 10 ms apart, about five seconds, idling the looper each time so a
        // result posted to the main thread is handled.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task did not finish", done.call());
    }
}
