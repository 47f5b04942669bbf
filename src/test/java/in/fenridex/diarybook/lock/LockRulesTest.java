/*
 * Checks that the set-lock screen refuses bad input before anything is saved. open() starts
 * ActivitySetLock with a lock_type extra: 2 is used with the PIN fields and 1 with the pattern
 * view. Each case checks the toast or error text and that no further step began: no dialog for a
 * bad PIN or pattern, and the backup-PIN dialog stays open for a bad backup PIN. The lock_set
 * preference is checked to remain false. draw() is shared with LockTest.
 */
package in.fenridex.diarybook.lock;

import static in.fenridex.diarybook.lock.LockTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.lock.ActivitySetLock;
import in.fenridex.diarybook.util.LApplication;

/** The set-lock screen's input errors: nothing is stored until code and backup PIN are valid. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    @Test
    public void pinAndBackupPinRefuseEmptyShortAndMismatched() {
        ActivitySetLock setLock = open(2);
        EditText pin = (EditText) setLock.findViewById(R.id.et_pin);
        EditText repeat = (EditText) setLock.findViewById(R.id.et_pin_repeat);
        // Each row holds the code, its repeat and the expected toast. The same table is used for
        // the backup-PIN dialog, so both steps share these three rules.
        String[][] bad = {{"", "1234", "PIN can't be empty"}, {"12", "12", "PIN must have at least 4 digits"},
                {"1234", "1235", "PINs don't match"}};
        for (String[] input : bad) {
            pin.setText(input[0]);
            repeat.setText(input[1]);
            setLock.findViewById(R.id.btn_save_lock).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // The first field is emptied after every refusal.
            assertEquals("", pin.getText().toString());
            // No dialog means the backup-PIN step was not reached.
            assertEquals(null, ShadowDialog.getLatestDialog());
        }

        pin.setText("1234");
        repeat.setText("1234");
        setLock.findViewById(R.id.btn_save_lock).performClick();
        // A valid PIN pair opens the backup-PIN dialog as the latest dialog.
        AlertDialog backupPin = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String[] input : bad) {
            ((EditText) backupPin.findViewById(R.id.et_new_pin)).setText(input[0]);
            ((EditText) backupPin.findViewById(R.id.et_repeat_pin)).setText(input[1]);
            backupPin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // A refused backup PIN leaves the dialog open for another try.
            assertTrue(backupPin.isShowing());
        }
        // Nothing is saved as long as the backup PIN is not accepted.
        assertFalse(LApplication.getBoolean("lock_set", false));
    }

    @Test
    public void patternNeedsThreeDotsAndTheSamePatternTwice() {
        ActivitySetLock setLock = open(1);
        TextView error = (TextView) setLock.findViewById(R.id.tv_error_message);
        // Two dots are below the minimum of three.
        draw(setLock, "12");
        assertEquals("Connect at least 3 dots", error.getText().toString());
        draw(setLock, "123");
        // The first valid pattern is taken as the one to confirm, so a different second pattern
        // fails the match.
        draw(setLock, "456");
        assertEquals("Patterns don't match. Try again.", error.getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(LApplication.getBoolean("lock_set", false));
    }

    private static ActivitySetLock open(int type) {
        return Robolectric.buildActivity(ActivitySetLock.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySetLock.class).putExtra("lock_type", type))
                .setup().get();
    }
}
