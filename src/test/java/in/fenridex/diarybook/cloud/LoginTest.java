/*
 * Drives the login screen under Robolectric against a LoginServer that is built with one email and
 * password and started before each test. Its URL is written into the default shared preferences as
 * login_url before the activity is built, so the screen sends its request there. Each test fills
 * both fields and clicks the login button through logIn, then waits with CloudSyncTest.waitFor for
 * the answer that comes back asynchronously. A good login opens ActivityMain, clears the lock
 * flags and leaves one backup file. Bad input or credentials only show a toast, and an answer that
 * reaches a destroyed screen must be dropped.
 */
package in.fenridex.diarybook.cloud;

import static in.fenridex.diarybook.cloud.CloudSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.helper.VolleySingleton;
import in.fenridex.diarybook.ui.login.ActivityLogin;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.stubs.login.LoginServer;

/** The login screen against the loopback login replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The credentials the server is built with; the wrong-password case below expects any other
     * pair to come back as invalid.
     */
    private static final String EMAIL = "someone@example.com";
    private static final String PASSWORD = "secret";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoginServer server;
    private ActivityController<ActivityLogin> controller;
    private ActivityLogin activity;

    @Before
    public void setUp() throws Exception {
        // The successful login is expected to leave a backup under external storage, so the app is
        // given the write permission first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server must be running before its URL is stored, and the URL must be stored before
        // setup() builds the activity.
        server = new LoginServer(0, EMAIL, PASSWORD);
        server.start();
        // commit() writes synchronously, unlike apply(), so login_url is in place when the
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login_url", server.getLoginUrl()).commit();
        // setup() takes the activity through create, start and resume, so its views can be filled
        // at once.
        controller = Robolectric.buildActivity(ActivityLogin.class, new Intent(app, ActivityLogin.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stopping the server after every test keeps one test's server from answering requests
        // made in the next.
        server.stop();
    }

    @Test
    public void validLoginResetsLockBacksUpAndOpensMain() throws Exception {
        // Both lock flags are set first, so the checks below can show that the login cleared them.
        LApplication.putBoolean("lock_set", true);
        LApplication.putBoolean("show_lock", true);

        logIn(EMAIL, PASSWORD);
        // The answer arrives asynchronously, so the test polls until an activity start has been
        // recorded instead of asserting at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ActivityMain.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        assertFalse(LApplication.getBoolean("lock_set", true));
        assertFalse(LApplication.getBoolean("show_lock", true));
        // The backup folder is resolved from the same string resource the app uses. The folder
        // must end up holding exactly one file whose name starts with PDDatabase_, and this is
        // polled because the copy may finish after the switch to ActivityMain.
        File backups = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.backup_path));
        waitFor(() -> backups.list() != null && backups.list().length == 1
                && backups.list()[0].startsWith("PDDatabase_"));
    }

    @Test
    public void rejectsBadEmailEmptyPasswordAndWrongCredentials() throws Exception {
        // These two cases are asserted straight after logIn without any waiting, so the checks
        // must run on the click itself.
        logIn("someone@", PASSWORD);
        assertEquals("Please enter a valid Email ID", ShadowToast.getTextOfLatestToast());

        logIn(EMAIL, "");
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());

        // A well-formed but wrong pair has to wait for the server's reply. Afterwards no activity
        // has been started and the login screen stays open.
        logIn(EMAIL, "wrong");
        waitFor(() -> "Invalid credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheLoginRunsDropsItsAnswer() throws Exception {
        // Set by the request queue's finished listener, so the test can tell when the request has
        // ended even though its activity is already gone.
        AtomicBoolean finished = new AtomicBoolean();
        VolleySingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(request -> finished.set(true));
        ((EditText) activity.findViewById(R.id.et_email_id)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.et_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_login).performClick(); // the answer waits on the main looper
        // The activity is destroyed before the main looper delivers the answer. That answer must
        // then neither start ActivityMain nor set is_logged_in.
        controller.pause().stop().destroy();
        waitFor(finished::get);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(LApplication.getBoolean("is_logged_in", false));
    }

    /**
     * Fills both fields and clicks once. One test calls it several times, which is why the looper
     * is idled after each click.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.et_email_id)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // ButterKnife's click listener takes the next click only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
