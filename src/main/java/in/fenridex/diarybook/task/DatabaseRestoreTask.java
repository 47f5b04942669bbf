package in.fenridex.diarybook.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.Enumeration;

/**
 * Imports a backup database file into the diary. mode 0 merges: the backup's entries are added,
 * except those the diary already holds (same date_time and description). mode 1 replaces: the
 * diary's entries are deleted first. The rows are copied through DiaryDatabase, so the live
 * database file is never overwritten while other screens hold it open.
 *
 * source 0 is a file picked on the device: the task shows its own progress and toast and ends
 * with onImportFinished, which closes the picker screen. source 1 is a cloud restore: the caller
 * shows the progress, the images zip downloaded into the backup folder is unpacked into
 * IMAGES_DIR, and the task always ends with onTaskComplete.
 */
public class DatabaseRestoreTask extends AsyncTask<Void, Void, Boolean> {

    public static final String IMAGES_DIR = Environment.getExternalStorageDirectory()
            + LApplication.getAppContext().getResources().getString(R.string.images_path) + "/";

    private static final String TABLE_NAME = "DairyTable_personal_fenridex";

    private final Activity activity;
    private final Context context;
    private final DatabaseTaskListener listener;
    private final String dbFilePath;
    private final int mode;
    private final int source;
    private ProgressDialog progressDialog;

    public DatabaseRestoreTask(Activity activity, DatabaseTaskListener listener, String dbFilePath,
                               int mode, int source) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.listener = listener;
        this.dbFilePath = dbFilePath;
        this.mode = mode;
        this.source = source;
    }

    @Override
    protected void onPreExecute() {
        if (source == 0) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.message_restoring_backup));
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ArrayList<DiaryEntry> entries;
        try {
            entries = readEntries(dbFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (entries == null) {
            return false;
        }

        DiaryDatabase diaryDatabase = new DiaryDatabase(context);
        SQLiteDatabase db = diaryDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            if (mode == 1) {
                db.delete(TABLE_NAME, null, null);
            }
            for (DiaryEntry entry : entries) {
                if (mode == 0 && exists(db, entry)) {
                    continue;
                }
                diaryDatabase.insertEntry(entry);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            diaryDatabase.close();
        }

        if (source == 1) {
            unzipImages();
            new File(dbFilePath).delete();
        }

        // Open lists reload on resume
        LApplication.putInt("item_change", 1);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (source == 1) {
            if (!success) {
                ToastHelper.showToast(R.string.something_went_wrong);
            }
            if (listener != null) {
                listener.onTaskComplete();
            }
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (success) {
            ToastHelper.showToast(R.string.download_success);
        } else {
            ToastHelper.showToast(R.string.message_error);
        }
        if (listener != null) {
            listener.onImportFinished();
        }
    }

    /**
     * Reads every row of the backup by column name, since a backup of the first schema has only
     * the columns up to synced. A missing or NULL column reads as null or 0. Returns null when the
     * file holds no diary table.
     */
    private ArrayList<DiaryEntry> readEntries(String path) {
        SQLiteDatabase source = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor check = source.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{TABLE_NAME});
            boolean hasTable = check.moveToFirst();
            check.close();
            if (!hasTable) {
                return null;
            }

            ArrayList<DiaryEntry> entries = new ArrayList<>();
            Cursor cursor = source.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                entries.add(new DiaryEntry(
                        getInt(cursor, "entry_id"), getInt(cursor, "year"), getInt(cursor, "month"),
                        getInt(cursor, "date"), getInt(cursor, "hour"), getInt(cursor, "min"),
                        getString(cursor, "monthName"), getString(cursor, "day"), getLong(cursor, "date_time"),
                        getString(cursor, "short_description"), getString(cursor, "description"), getInt(cursor, "starred"),
                        getInt(cursor, "synced"), getString(cursor, "title"), getString(cursor, "plain_description"),
                        getInt(cursor, "font_style"), getString(cursor, "tags"), getString(cursor, "images"),
                        getInt(cursor, "db_version"), getString(cursor, "mood")));
            }
            cursor.close();
            return entries;
        } finally {
            source.close();
        }
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    // Ids differ between databases, so an entry counts as present when its time and text match
    private static boolean exists(SQLiteDatabase db, DiaryEntry entry) {
        Cursor cursor;
        if (entry.description == null) {
            cursor = db.rawQuery("SELECT entry_id FROM " + TABLE_NAME
                            + " WHERE date_time = ? AND description IS NULL",
                    new String[]{String.valueOf(entry.dateTime)});
        } else {
            cursor = db.rawQuery("SELECT entry_id FROM " + TABLE_NAME
                            + " WHERE date_time = ? AND description = ?",
                    new String[]{String.valueOf(entry.dateTime), entry.description});
        }
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Unpacks images_restored.zip from the backup folder into IMAGES_DIR and deletes it. Entries
     * are flat file names; only the name part is used. A merge keeps images already present, a
     * replace overwrites them.
     */
    private void unzipImages() {
        File zip = new File(Environment.getExternalStorageDirectory()
                + context.getString(R.string.backup_path), "images_restored.zip");
        if (!zip.exists()) {
            return;
        }
        File dir = new File(IMAGES_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            ZipFile zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            byte[] buffer = new byte[8192];
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                File out = new File(dir, new File(zipEntry.getName()).getName());
                if (mode == 0 && out.exists()) {
                    continue;
                }
                InputStream in = zipFile.getInputStream(zipEntry);
                OutputStream os = new FileOutputStream(out);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.close();
                in.close();
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        zip.delete();
    }

    public interface DatabaseTaskListener {

        // The restore has ended, successfully or not (cloud restore)
        default void onTaskComplete() {
        }

        // The import screen's task has ended, successfully or not (local file)
        default void onImportFinished() {
        }
    }
}
