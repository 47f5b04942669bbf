/*
 * Sets locks through the real screens and then simulates the main screen leaving and returning, to
 * check that ActivityUnlock is started and opens only for the right code. setLock() fills the
 * set-lock screen and hands off to saveBackupPin(). returnToApp() cycles ActivityMain through the
 * background and returns the next intent it started. draw() sends touches onto the 3x3 pattern
 * grid, and clickPreference() finds a preference by key in the options list. State is shared
 * through LApplication preferences such as lock_set and show_lock, and idle() drains the main
 * looper after every step that posts work.
 */
package in.fenridex.diarybook.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amnix.materiallockview.MaterialLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.lock.ActivityLockOptions;
import in.fenridex.diarybook.ui.lock.ActivitySetLock;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.ui.settings.ActivityCloudSync;
import in.fenridex.diarybook.ui.settings.ActivityFilePicker;
import in.fenridex.diarybook.util.LApplication;

/** Setting a lock, being asked for it on return to the app, the backup PIN, and removing the lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Test
    public void patternLockIsAskedOnReturnAndOnlyTheRightPatternUnlocks() {
        ActivityLockOptions options = Robolectric.buildActivity(ActivityLockOptions.class).setup().get();
        // The pattern_lock preference starts ActivitySetLock; that started intent is used to build
        // the screen.
        clickPreference(options, "pattern_lock");
        ActivitySetLock setLock = Robolectric.buildActivity(ActivitySetLock.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        draw(setLock, "1235");
        // The same pattern (cells 1, 2, 3, 5) is drawn twice to confirm it, and then the backup
        // PIN is saved.
        draw(setLock, "1235");
        saveBackupPin("4321");
        assertTrue(setLock.isFinishing());

        ActivityUnlock unlock = unlockScreenOnReturn();
        draw(unlock, "789");
        // A wrong pattern changes the title and keeps the unlock screen open.
        assertEquals("Wrong pattern", ((TextView) unlock.findViewById(R.id.tv_lock_title)).getText().toString());
        assertFalse(unlock.isFinishing());
        draw(unlock, "1235");
        assertTrue(unlock.isFinishing());
        // A correct unlock clears show_lock.
        assertFalse(LApplication.getBoolean("show_lock", true));
    }

    @Test
    public void pinAndPasswordLocksOpenOnlyForTheirCode() {
        // Each row holds the lock type, its code and the field the unlock screen shows for it.
        Object[][] locks = {{2, "1234", R.id.et_pin}, {3, "s3cret", R.id.et_password}};
        for (Object[] lock : locks) {
            setLock((Integer) lock[0], (String) lock[1], "9999");
            ActivityUnlock unlock = unlockScreenOnReturn();
            EditText field = (EditText) unlock.findViewById((Integer) lock[2]);
            assertEquals(View.VISIBLE, field.getVisibility());
            // No button is pressed: the screen checks the code as it is typed, so setText alone is
            // enough to finish it with the right code.
            field.setText("0000");
            assertFalse(unlock.isFinishing());
            field.setText((String) lock[1]);
            assertTrue(unlock.isFinishing());
        }
    }

    @Test
    public void forgotCodeTakesBackupPinThenPinIsEmailedAndLockRemoved() {
        setLock(2, "1234", "9999");
        ActivityController<ActivityLockOptions> controller = Robolectric.buildActivity(ActivityLockOptions.class).setup();
        ActivityLockOptions options = controller.get();
        // With a lock set, the options screen starts the unlock screen itself and marks the intent
        // as coming from settings.
        Intent unlockIntent = shadowOf(options).getNextStartedActivity();
        assertTrue(unlockIntent.getBooleanExtra("coming_from_settings", false));
        // The options screen is paused while the unlock screen is in front, and resumed after it
        // finishes.
        controller.pause();
        ActivityUnlock unlock = Robolectric.buildActivity(ActivityUnlock.class, unlockIntent).setup().get();

        unlock.findViewById(R.id.tv_forgot_wrapper).performClick();
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText backupField = (EditText) forgot.findViewById(R.id.et_pin_dialog);
        backupField.setText("0000");
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong backup PIN only shows a toast.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        backupField.setText("9999");
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(unlock.isFinishing());
        controller.resume();
        idle();
        // On resuming after a successful unlock, the options screen does not ask for the lock
        // again.
        assertNull(shadowOf(options).getNextStartedActivity());

        clickPreference(options, "backup_pin");
        pressPositive();
        Intent chooser = shadowOf(options).getNextStartedActivity();
        // The backup_pin option starts a chooser that wraps a mailto SENDTO intent whose text
        // contains the backup PIN.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("9999"));

        clickPreference(options, "remove_lock");
        pressPositive();
        assertFalse(LApplication.getBoolean("lock_set", true));
        assertTrue(options.isFinishing());
        // After removal, coming back to the main screen starts nothing.
        assertNull(returnToApp());
    }

    // Unlocking by fingerprint cannot run here: the host has no AndroidKeyStore for the cipher.
    @Test
    public void fingerprintOptionShowsWhereTheDeviceReportsIt() {
        setLock(2, "1234", "9999");
        // Without fingerprint hardware, enrolled prints and a secure keyguard, the preference is
        // absent.
        assertNull(optionsFragment(Robolectric.buildActivity(ActivityLockOptions.class).setup().get())
                .findPreference("use_finger_print"));

        Context context = RuntimeEnvironment.getApplication();
        // The permission, hardware, one enrolled print and a secure keyguard are all reported
        // before the screen is built again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        CheckBoxPreference useFingerprint = (CheckBoxPreference) optionsFragment(
                Robolectric.buildActivity(ActivityLockOptions.class).setup().get()).findPreference("use_finger_print");
        assertNotNull(useFingerprint);
        // Once the device reports support, the option is shown and checked.
        assertTrue(useFingerprint.isChecked());
    }

    /** A step a screen starts itself (gallery, file picker, sign-in) spares the lock for its own pause only. */
    @Test
    public void inAppStepSparesTheLockOnlyOnce() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ActivityRichText> editor = Robolectric.buildActivity(ActivityRichText.class,
                new Intent(app, ActivityRichText.class).putExtra("entry_action", 1)).setup();
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_image));
        // The image dialog's gallery choice is the in-app step for the editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_gallery).performClick();
        leaveForStepThenHome(editor);
        // The picker starts its step on creation, so no click is needed.
        leaveForStepThenHome(Robolectric.buildActivity(ActivityFilePicker.class).setup()); // the picker opens at once
        ActivityController<ActivityCloudSync> cloud = Robolectric.buildActivity(ActivityCloudSync.class).setup();
        cloud.get().findViewById(R.id.btn_connection).performClick(); // sign-in
        leaveForStepThenHome(cloud);
    }

    private static void leaveForStepThenHome(ActivityController<?> screen) {
        // show_lock starts false so that the change after the second pause is visible.
        LApplication.putBoolean("show_lock", false);
        // The first pause and resume stand for leaving to the step and coming back; that pause
        // must leave show_lock false.
        screen.pause().resume();
        assertFalse(LApplication.getBoolean("show_lock", false));
        screen.pause();
        // The next pause is an ordinary leave, which sets show_lock again.
        assertTrue(LApplication.getBoolean("show_lock", false));
    }

    static void setLock(int type, String code, String backupPin) {
        ActivitySetLock setLock = Robolectric.buildActivity(ActivitySetLock.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySetLock.class).putExtra("lock_type", type))
                .setup().get();
        // Type 2 uses the PIN fields and every other type the password fields; pattern locks go
        // through draw() instead.
        int field = type == 2 ? R.id.et_pin : R.id.et_password;
        int repeat = type == 2 ? R.id.et_pin_repeat : R.id.et_password_repeat;
        ((EditText) setLock.findViewById(field)).setText(code);
        ((EditText) setLock.findViewById(repeat)).setText(code);
        setLock.findViewById(R.id.btn_save_lock).performClick();
        saveBackupPin(backupPin);
        assertTrue(setLock.isFinishing());
    }

    static void saveBackupPin(String pin) {
        // After a valid code, the backup-PIN dialog is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_new_pin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.et_repeat_pin)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The app's main screen goes to the background and comes back: it asks for the lock. */
    static ActivityUnlock unlockScreenOnReturn() {
        Intent next = returnToApp();
        assertEquals(ActivityUnlock.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityUnlock.class, next).setup().get();
    }

    /** Returns the screen the main screen opens when it comes back from the background, if any. */
    static Intent returnToApp() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // getNextStartedActivity removes each intent it returns, so the empty loop clears what the
        // screen started during setup.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // screens the main screen opened on start
        }
        // A full background and foreground cycle, the path that asks for the lock.
        main.pause().stop().restart().start().resume();
        idle();
        // Null when the screen started nothing on return, as when no lock is set.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Drags across the cells given as digits 1-9 on the visible pattern view. */
    static void draw(Activity activity, String cells) {
        MaterialLockView view = activity.findViewById(R.id.pattern_light);
        // The pattern view in use is the visible one of the two; the dark view is used when the
        // light one is hidden.
        if (view.getVisibility() != View.VISIBLE) {
            view = activity.findViewById(R.id.pattern_dark);
        }
        // Layout must be done before the view's width and height are read.
        idle();
        float width = view.getWidth() / 3f;
        float height = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Digits 1..9 map to cells 0..8, row by row.
            int cell = cells.charAt(i) - '1';
            float x = (cell % 3 + 0.5f) * width;
            // The touch lands in the centre of the cell: "5" is cell 4, which gives (1.5 * width,
            // 1.5 * height).
            float y = (cell / 3 + 0.5f) * height;
            // The first cell gets a down event and later cells get moves, all with the same
            // timestamp. An up at the last cell ends the drag.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    static PreferenceFragment optionsFragment(Activity options) {
        idle();
        // The options screen holds a framework PreferenceFragment in R.id.settings, so the
        // framework fragment manager is used.
        return (PreferenceFragment) options.getFragmentManager().findFragmentById(R.id.settings);
    }

    static void clickPreference(Activity options, String key) {
        // The framework preference fragment shows its preferences in a ListView with id
        // android.R.id.list.
        ListView list = (ListView) optionsFragment(options).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // An item click on the row is what triggers the preference's own click handling.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // An unknown or hidden key fails the test instead of passing silently.
        throw new AssertionError("no preference " + key);
    }

    /** An AlertDialog's own button handler runs on the main looper. */
    static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        // Runs every task due now on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
