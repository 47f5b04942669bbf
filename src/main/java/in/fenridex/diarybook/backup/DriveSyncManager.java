/*
 * Backs up the app's SQLite database and an images folder to the Drive app-data space and restores
 * them from it, reporting each outcome to a Callback on the UI thread. handleSignInResult leads to
 * onSignedIn, which builds the Drive client, so startAction or startActionWithMode must come after
 * a successful sign-in. Backup and restore both run on one single-thread executor, so that work
 * never overlaps. Each one lists the app-data files by name and then uploads or downloads. A
 * restore hands the downloaded database to DatabaseRestoreTask, whose completion comes back
 * through onTaskComplete.
 */
package in.fenridex.diarybook.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.task.DatabaseRestoreTask;
import in.fenridex.diarybook.util.LApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriveSyncManager implements DatabaseRestoreTask.DatabaseTaskListener {
    private static final String TAG = "DriveSyncManager";
    /**
     * A single worker thread runs backups and restores in the order they are submitted, off the UI
     * thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Callback callback;
    /**
     * Null until onSignedIn runs; every backup and restore call goes through it.
     */
    private Drive driveService;
    /**
     * Set only by onSignedIn and cleared by signOut; it lives in memory, unlike the saved account
     * name.
     */
    private boolean signedIn;
    /**
     * Set by startActionWithMode and read by downloadDatabase; it stays 0 unless set, and any
     * nonzero value is passed on as 1.
     */
    private int mode;

    public DriveSyncManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * This is the success path of handleSignInResult. It saves the account email, then builds a
     * Drive client whose credential is limited to the app-data scope. The client's root URL can be
     * overridden by the stored "drive_root_url" setting.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        signedIn = true;
        saveAccountName(googleAccount.getEmail());
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(googleAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("Diary Book")
                        .setRootUrl(LApplication.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();

        notifySignInSuccess();
        driveService = googleDriveService;
    }

    /**
     * The exception is dropped; the callback only learns that sign-in failed.
     */
    private void onSignInFailed(Exception e) {
        notifySignInError();
    }

    /**
     * Writes the Drive file with this id to images_restored.zip under the backup path on external
     * storage, replacing any earlier copy. Any error is swallowed, including an empty id when no
     * images.zip was found, so the restore goes on to the database.
     */
    private void downloadImages(String fileId) {
        try {
            File path = new File(Environment.getExternalStorageDirectory().toString() + activity.getResources().getString(R.string.backup_path));
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, "images_restored.zip");
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStream outputStream = new FileOutputStream(file);
            driveService.files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Downloads the database into the cache directory and then starts DatabaseRestoreTask on it.
     * It returns true once the task has been started, and false on any earlier error, such as an
     * empty id. The restore result itself arrives later through onTaskComplete.
     */
    private boolean downloadDatabase(String fileId) {
        boolean isDone = false;

        try {
            File path = activity.getCacheDir();
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, "PDDatabase-restored.db");
            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStream outputStream = new FileOutputStream(file);
            driveService.files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream);
            outputStream.close();

            // Mode 0 passes 0 to the task and any other mode passes 1; the last argument is 1 in
            // both cases.
            if (mode == 0) {
                new DatabaseRestoreTask(activity, this, path + "/PDDatabase-restored.db", 0, 1).execute();
            } else {
                new DatabaseRestoreTask(activity, this, path + "/PDDatabase-restored.db", 1, 1).execute();
            }

            isDone = true;
        } catch (Exception e) {
        }
        return isDone;
    }

    /**
     * Writes every non-.zip file named in the images folder into a flat zip at fileLocation, each
     * entry named after the part following the last slash. The .zip filter keeps a leftover zip in
     * that folder out of the archive.
     */
    private void zipImages(String fileLocation) throws Exception {
        int BUFFER = 1024;

        try {
            BufferedInputStream origin;
            String[] files = listImageFiles();
            FileOutputStream dest = new FileOutputStream(new File(fileLocation));
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            // list returns null for a folder that can't be listed; the zip is then closed with no
            // entries.
            if (files == null) {
                out.close();
                return;
            }

            for (String fileName : files) {
                if (!fileName.endsWith(".zip")) {
                    FileInputStream fi = new FileInputStream(DatabaseRestoreTask.IMAGES_DIR + fileName);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies in 1024-byte chunks; read returns -1 at the end of the file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A zip cut short by a failed read is not uploaded. Without an images folder no zip
            // is written, and there is nothing to upload.
            if (new File(fileLocation).exists()) {
                throw e;
            }
        }
    }

    /**
     * Tasks.call runs the work on the executor. The returned Task is not kept, because outcomes
     * are reported through the notify methods.
     */
    private void startBackup() {
        Tasks.call(executor, this::backupToDrive);
    }

    private void startRestore() {
        Tasks.call(executor, this::restoreFromDrive);
    }

    /**
     * Returns bare file names, or null when the folder does not exist or cannot be listed.
     */
    private String[] listImageFiles() {
        File imagesDir = new File(Environment.getExternalStorageDirectory(), LApplication.getAppContext().getResources().getString(R.string.images_path));
        return imagesDir.list();
    }

    /**
     * Each notify method posts to the UI thread, so the Callback can touch views whichever thread
     * reports.
     */
    private void notifySignInSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSignInSuccess();
            }
        });
    }

    private void notifySignInError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSignInFailed();
            }
        });
    }

    private void notifyBackupDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onBackupDone();
            }
        });
    }

    private void notifyBackupFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onBackupFailed();
            }
        });
    }

    private void notifyRestoreFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onRestoreFailed();
            }
        });
    }

    /**
     * Looks up images.zip and PDDatabase among the first 10 app-data files, downloads the images
     * and then starts the database restore. A missing database leaves dbId empty, so
     * downloadDatabase returns false and the restore is reported as failed.
     */
    private Object restoreFromDrive() {
        String imagesId = "";
        String dbId = "";
        String fileId = "";

        try {
            FileList result = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageSize(10)
                    .execute();


            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                fileId = file.getId();
                String filename = file.getName();
                // If several files share a name, the last one listed wins.
                if (filename.equals("images.zip")) {
                    imagesId = fileId;
                    continue;
                }

                if (filename.equals("PDDatabase")) {
                    dbId = fileId;
                }
            }

            downloadImages(imagesId);
            boolean started = downloadDatabase(dbId);
            if (!started) {
                notifyRestoreFailed();
            }
        } catch (Exception e) {
            notifyRestoreFailed();
        }

        return null;
    }

    private Object backupToDrive() {
        String imagesId = "";
        String dbId = "";

        try {
            // Only one page of at most 10 files is read. The ids found are the old copies to
            // delete after the new uploads.
            FileList result = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageSize(10)
                    .execute();


            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                String filename = file.getName();
                if (filename.equals("images.zip")) {
                    imagesId = file.getId();
                    continue;
                }
                if (filename.equals("PDDatabase")) {
                    dbId = file.getId();
                }
            }

            File path = activity.getCacheDir();
            if (!path.exists()) {
                path.mkdirs();
            }

            File databaseCopy = null;
            // If the cache directory is not writable, the database step is skipped and the backup
            // goes on to the images.
            if (path.canWrite()) {
                File currentDB = activity.getDatabasePath("PDDatabase");    //getting database
                File backupDB = new File(path, "PDDatabase-uploaded.db");

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole file from offset 0 in one transfer, so the upload reads the
                // cache copy rather than the live database path.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();
                databaseCopy = backupDB;
            }


            if (databaseCopy != null) {
                try {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName("PDDatabase");
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    FileContent mediaContent = new FileContent("application/x-sqlite3", databaseCopy);

                    // Create does not replace a file with the same name, so the old copy is
                    // deleted once the new one is uploaded. A failed delete is ignored, including
                    // an empty dbId when no copy exists.
                    driveService.files().create(fileMetadata, mediaContent)
                            .setFields("id")
                            .execute();

                    try {
                        driveService.files().delete(dbId).execute();
                    } catch (Exception e) {
                    }

                    try {
                        // The temporary copy is removed; if the delete fails, the next backup's
                        // FileOutputStream overwrites it.
                        databaseCopy.delete();
                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                    notifyBackupFailed();
                    return null;
                }
            }
        } catch (Exception e) {
            notifyBackupFailed();
            return null;
        }

        try {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("images.zip");
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));

            String fileLocation = Environment.getExternalStorageDirectory() + "/" + LApplication.getAppContext().getResources().getString(R.string.images_path) + "/" + "images.zip";
            zipImages(fileLocation);

            File zipFile = new File(fileLocation);
            // No zip means there was no images folder, which still counts as a finished backup.
            if (!zipFile.exists()) {
                notifyBackupDone();
                return null;
            }

            FileContent mediaContent = new FileContent("application/zip", zipFile);

            driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();

            try {
                // As with the database, the old copy is deleted only after the new one exists, and
                // an empty imagesId fails quietly.
                driveService.files().delete(imagesId).execute();
            } catch (Exception e) {
            }

            // Removes the local zip so that the next run does not find it in the images folder.
            zipFile.delete();
        } catch (Exception e) {
            notifyBackupFailed();
            return null;
        }

        notifyBackupDone();

        return null;
    }

    /**
     * Action 1 starts a backup and 2 starts a restore; any other value does nothing.
     */
    public void startAction(int action) {
        if (1 == action) {
            startBackup();
        } else if (2 == action) {
            startRestore();
        }
    }

    /**
     * The mode is stored before the action is queued, so the restore reads it when it reaches
     * downloadDatabase.
     */
    public void startActionWithMode(int action, int mode) {
        this.mode = mode;
        startAction(action);
    }

    /**
     * Pass the result Intent of the sign-in activity here; the Task's listeners lead to onSignedIn
     * or onSignInFailed.
     */
    public void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(this::onSignedIn)
                .addOnFailureListener(this::onSignInFailed);
    }

    public void saveAccountName(String accountName) {
        LApplication.putString("account_name_2", accountName);
    }

    /**
     * Clears the stored account name and last backup time, marks this manager signed out and signs
     * the Google client out.
     */
    public void signOut() {
        saveAccountName("");
        saveLastBackupTime("");

        signedIn = false;
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        signInClient.signOut();

    }

    /**
     * The text is stored as given, but the millisecond value is always the current time and is not
     * parsed from the text. So signOut also records the moment of sign-out.
     */
    public void saveLastBackupTime(String time) {
        LApplication.putString("last_backup_time_2", time);
        LApplication.putLong("last_backup_time_millis_2", Calendar.getInstance().getTimeInMillis());
    }

    public String getAccountName() {
        return LApplication.getString("account_name_2", "");
    }

    public String getLastBackupTime() {
        return LApplication.getString("last_backup_time_2", "");
    }

    /**
     * Holds for this instance only; a new manager starts out false even when an account name is
     * saved.
     */
    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Called when DatabaseRestoreTask finishes, and passed on to the UI as onRestoreComplete.
     */
    @Override
    public void onTaskComplete() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onRestoreComplete();
            }
        });
    }

    /**
     * Every method is called on the UI thread through runOnUiThread.
     */
    public interface Callback {
        void onSignInSuccess();

        void onSignInFailed();

        void onRestoreComplete();

        void onBackupDone();

        void onBackupFailed();

        void onRestoreFailed();
    }
}
