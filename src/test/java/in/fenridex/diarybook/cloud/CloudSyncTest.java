/*
 * Exercises the cloud sync screen end to end: sign-in, upload of the diary database and a picture
 * zip, merge and replace restores, disconnecting, and failing uploads. setUp starts a fresh
 * server, stores its root URL in preferences and sets a system property with the account address;
 * tearDown stops it and clears the property, so each test begins alike. The test that clears the
 * property expects sign-in to fail. Background Drive work is awaited by idling the main looper
 * until the progress dialog closes or thirty seconds pass.
 */
package in.fenridex.diarybook.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.task.DatabaseRestoreTask;
import in.fenridex.diarybook.ui.settings.ActivityCloudSync;
import in.fenridex.stubs.drive.DriveServer;

/** Cloud backup and restore through the settings screen, against the loopback Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String EMAIL = "someone@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        // Granted before any screen opens, since backup and restore touch the picture folder under
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drive = new DriveServer(0);
        drive.start();
        // commit rather than apply, so the URL is on disk before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", drive.getRootUrl()).commit();
        // A JVM-wide property, hence the clear in tearDown; otherwise one test's address would
        // carry into the next.
        System.setProperty("signin.email", EMAIL);
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty("signin.email");
    }

    @Test
    public void backsUpRestoresAndDisconnects() throws Exception {
        DiaryDatabase db = new DiaryDatabase(app);
        // An entry at time 1000 whose picture list names a.jpg.
        db.insertEntry(entry(1000L, "<p>backed up</p>", "a.jpg"));
        // The backup lists the pictures in the current storage but reads and restores them in
        // DatabaseRestoreTask.IMAGES_DIR, fixed when the class loaded: in an earlier test under
        // Robolectric, whose storage folder differs per test. The picture goes in both.
        File image = new File(DatabaseRestoreTask.IMAGES_DIR, "a.jpg");
        // Three bytes are enough, since only the file's existence after restore is checked.
        for (File file : new File[]{new File(imagesDir(), "a.jpg"), image}) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        ActivityCloudSync activity = Robolectric.buildActivity(ActivityCloudSync.class,
                new Intent(app, ActivityCloudSync.class)).setup().get();

        // With no stored account the button starts the sign-in screen, which signIn then runs and
        // answers.
        activity.findViewById(R.id.btn_connection).performClick();
        signIn(activity);
        assertEquals("Account: " + EMAIL, text(activity, R.id.tv_account));
        assertEquals("Disconnect", text(activity, R.id.btn_connection));

        activity.findViewById(R.id.btn_backup).performClick();
        waitForProgress();
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.tv_last_backup).matches("Last backup: .*\\d.*"));
        // The listing is fetched straight over HTTP; both the database upload and the picture zip
        // must be in the app data space.
        String listing = read(new URL(drive.getRootUrl() + "drive/v3/files?spaces=appDataFolder"));
        assertTrue(listing, listing.contains("\"PDDatabase\"") && listing.contains("\"images.zip\""));

        // After the backup: the backed-up entry and its picture are gone, another entry is new.
        db.getWritableDatabase().delete("DairyTable_personal_fenridex", null, null);
        // Deleting the picture lets the restore prove that it brings it back from images.zip.
        assertTrue(image.delete());
        db.insertEntry(entry(2000L, "<p>written later</p>", ""));

        // Merge keeps "written later" and brings back "backed up"; descriptions orders by
        // date_time, so 1000 comes before 2000.
        restore(activity, 0);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("<p>backed up</p>", "<p>written later</p>"), descriptions(db));
        assertTrue(image.exists());

        // A second merge adds nothing, because the backed-up row is already present.
        restore(activity, 0);
        assertEquals(Arrays.asList("<p>backed up</p>", "<p>written later</p>"), descriptions(db));

        // Replace leaves only what the backup held, dropping the entry at 2000.
        restore(activity, 1);
        assertEquals(Arrays.asList("<p>backed up</p>"), descriptions(db));

        // Disconnect asks for confirmation; once confirmed, the account and last backup lines are
        // hidden and the button reads Connect again.
        activity.findViewById(R.id.btn_connection).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_account).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_last_backup).getVisibility());
        assertEquals("Connect", text(activity, R.id.btn_connection));
    }

    @Test
    public void refusesEmptyBackupAndSignInWithoutAddress() {
        // No address this time, so the sign-in further down is expected to fail.
        System.clearProperty("signin.email");
        ActivityCloudSync activity = Robolectric.buildActivity(ActivityCloudSync.class,
                new Intent(app, ActivityCloudSync.class)).setup().get();

        // With an empty diary the backup stops at once with a toast, so no sign-in screen is
        // started.
        activity.findViewById(R.id.btn_backup).performClick();
        assertEquals("No entries to back up", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.btn_connection).performClick();
        signIn(activity);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_account).getVisibility());
        assertEquals("Connect", text(activity, R.id.btn_connection));

        // A stored account whose sign-in is cancelled or fails: "Connecting…" closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account_name_2", EMAIL).commit();
        // Now there is an entry and a stored account name, so the backup shows a connecting dialog
        // and starts sign-in; the failed sign-in must close that dialog.
        new DiaryDatabase(app).insertEntry(entry(1000L, "<p>x</p>", ""));
        activity.findViewById(R.id.btn_backup).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        signIn(activity);
        assertFalse(connecting.isShowing());
    }

    @Test
    public void failedBackupKeepsTheLastOne() throws Exception {
        new DiaryDatabase(app).insertEntry(entry(1000L, "<p>x</p>", ""));
        ActivityCloudSync activity = Robolectric.buildActivity(ActivityCloudSync.class,
                new Intent(app, ActivityCloudSync.class)).setup().get();
        activity.findViewById(R.id.btn_connection).performClick();
        signIn(activity);
        // Read before and after each failure to compare what the server holds.
        URL files = new URL(drive.getRootUrl() + "drive/v3/files?spaces=appDataFolder");
        // no images folder: no zip to upload, and the backup completes
        activity.findViewById(R.id.btn_backup).performClick();
        waitForProgress();
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        // Now an images folder exists, so this backup also uploads a zip, and its listing becomes
        // the reference.
        assertTrue(imagesDir().mkdirs());
        activity.findViewById(R.id.btn_backup).performClick();
        waitForProgress();
        String listing = read(files);

        // the connection drops on upload: the last backup stays whole
        Field server = DriveServer.class.getDeclaredField("server");
        // The private HttpServer is reached by reflection so failing routes can be added to the
        // running server.
        server.setAccessible(true);
        ((HttpServer) server.get(drive)).createContext("/upload/", e -> e.sendResponseHeaders(500, -1));
        // Every upload now answers 500 with no body; the listing must equal the reference, so
        // nothing was replaced.
        activity.findViewById(R.id.btn_backup).performClick();
        waitForProgress();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(listing, read(files));

        // a picture that cannot be read: no cut-short zip replaces the last one
        ((HttpServer) server.get(drive)).removeContext("/upload/");
        // A folder named unreadable.jpg: opening it as a file fails, so zipping the pictures
        // fails.
        assertTrue(new File(imagesDir(), "unreadable.jpg").mkdirs());
        activity.findViewById(R.id.btn_backup).performClick();
        waitForProgress();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // The regex pulls the id of images.zip out of the reference listing; the current listing
        // must still contain that id, so the earlier zip was kept.
        assertTrue(read(files).contains(listing.replaceAll("(?s).*\"id\":\"(\\w+)\",\"name\":\"images.zip\".*", "$1")));
    }

    /** Runs the sign-in screen the activity started and hands its result back. */
    private static void signIn(ActivityCloudSync activity) {
        // The intent the screen started for a result; a null here would mean no sign-in was
        // started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only create is run, which is enough for the hub to have set the result read next.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // Lets the screen finish handling the result before the caller checks its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Restore button, then merge (0) or replace (1) in the list, then the confirmation. */
    private static void restore(ActivityCloudSync activity, int mode) throws Exception {
        activity.findViewById(R.id.btn_restore).performClick();
        // The item click passes the position again as the row id.
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        modes.getListView().performItemClick(null, mode, mode);
        shadowOf(Looper.getMainLooper()).idle();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitForProgress();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's progress dialog (the latest dialog) is hidden by the Drive work's callback. */
    private static void waitForProgress() throws Exception {
        // Captured before waiting, so a dialog opened later cannot be mistaken for it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Thirty seconds leaves room for real HTTP work on background threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling before each check lets callbacks posted from background threads run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private File imagesDir() {
        // The same folder the app uses for pictures: the string resource resolved under the
        // current external storage.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.images_path));
    }

    private static DiaryEntry entry(long dateTime, String html, String images) {
        // The HTML fills all three text slots; apart from time and picture list, every other field
        // is fixed.
        return new DiaryEntry(0, 2024, 0, 15, 10, 30, "January", "Monday", dateTime, html, html, 0, 0,
                "", html, 0, "", images, 2, "");
    }

    private static List<String> descriptions(DiaryDatabase db) {
        List<String> result = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT description FROM DairyTable_personal_fenridex ORDER BY date_time", null)) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    private static String text(ActivityCloudSync activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole body as one token.
            return s.useDelimiter("\\A").next();
        }
    }
}
