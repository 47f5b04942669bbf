package in.fenridex.diarybook.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.util.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the diary database file into the backup folder (external storage + backup_path), under
 * a time-stamped name, so that every backup can be picked later on the import screen. Images live
 * on external storage already and are not copied. With showUi a progress dialog runs while copying
 * and a toast reports the result; without it the backup runs silently.
 */
public class BackupTask extends AsyncTask<Void, Void, Boolean> {
    private static final String DATABASE_NAME = "PDDatabase";

    private final Activity activity;
    private final Context context;
    private final boolean showUi;
    private ProgressDialog progressDialog;
    private File backupFile;

    public BackupTask(Activity activity, boolean showUi) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.showUi = showUi;
    }

    @Override
    protected void onPreExecute() {
        if (showUi) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.message_backing_up));
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Recent writes may still sit in the write-ahead log; they are moved into the main
            // file first, since only that file is copied.
            DiaryDatabase database = new DiaryDatabase(context);
            Cursor cursor = database.getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            cursor.moveToFirst();
            cursor.close();
            database.close();

            File currentDB = context.getDatabasePath(DATABASE_NAME);
            File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.backup_path));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            backupFile = new File(dir, DATABASE_NAME + "_" + stamp + ".db");

            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(backupFile).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!showUi) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (success) {
            ToastHelper.showToast(context.getString(R.string.message_backup_saved, backupFile.getPath()));
        } else {
            ToastHelper.showToast(R.string.message_backup_failed);
        }
    }
}
