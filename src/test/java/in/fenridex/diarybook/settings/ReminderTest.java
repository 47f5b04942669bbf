/*
 * Settings helpers shared with the other test classes, plus one test of the daily writing reminder
 * from start to finish. openSettings builds the settings screen. tap clicks a preference row by
 * its key and returns that preference, so its summary can be read afterwards. pickTime answers the
 * time picker that a tapped time preference opens. Each of these helpers drains the main looper
 * with idle, so that posted work is done before the caller asserts. The test follows one alarm
 * through setting its time, firing, and turning the reminder off.
 */
package in.fenridex.diarybook.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import in.fenridex.diarybook.service.ReceiverNotifyWrite;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.settings.ActivitySettings;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    static void idle() {
        // Runs every task queued on the main looper; dialogs, list updates and receivers started
        // by a click only take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivitySettings openSettings() {
        // setup() takes the activity through create, start and resume, so its preference list
        // exists.
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        return s;
    }

    /** Taps the row of the preference with this key in the settings list. */
    static Preference tap(ActivitySettings s, String key) {
        ListView list = s.findViewById(android.R.id.list);
        ListAdapter ad = list.getAdapter();
        // Scans every adapter row; rows that are not a Preference are skipped, and a key found
        // nowhere fails the test.
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
                // performItemClick needs a row view along with the position and id, so the adapter
                // builds one for it.
                list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
                idle();
                return (Preference) ad.getItem(i);
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Turns the open time picker to h:m and presses OK. */
    static void pickTime(ActivitySettings s, int h, int m) {
        // The picker sits in the platform fragment manager under the tag TimePickerDialog; setTime
        // takes a 24-hour hour, and OK delivers the time to the preference.
        View v = ((TimePickerDialog) s.getFragmentManager().findFragmentByTag("TimePickerDialog")).getView();
        ((RadialPickerLayout) v.findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(h, m);
        v.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    @Test
    public void reminderAlarmNotifiesAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The app's start armed the reminder, on by default, for 21:00.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarms.getScheduledAlarms().get(0).triggerAtTime);
        // Minutes since midnight: 21 * 60 + 0 = 1260.
        assertEquals(21 * 60, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        assertEquals(ReceiverNotifyWrite.class.getName(),
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        ActivitySettings s = openSettings();
        // An hour ago on the clock: already past today, so the alarm is for tomorrow (or later today after midnight).
        c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        tap(s, "auto_notify_time");
        pickTime(s, h, m);

        // Still one alarm: choosing a new time replaces the old alarm rather than adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        long now = System.currentTimeMillis();
        // The next occurrence must lie within the coming day. For example, at 10:30 the chosen
        // 09:30 falls tomorrow, 23 hours ahead, inside (now, now + 86 400 000 ms].
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600_000L);
        c.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(h * 60 + m, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        // The alarm is set on the exact minute, with the seconds cleared.
        assertEquals(0, c.get(Calendar.SECOND));
        assertEquals(ReceiverNotifyWrite.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The alarm goes off: a notification that opens the editor for a new entry.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityRichText.class.getName(), open.getComponent().getClassName());
        // entry_action 1 is the value the editor is opened with for a new entry, as against 2 when
        // the viewer opens it on an existing one.
        assertEquals(1, open.getIntExtra("entry_action", 0));

        // Turning the reminder off leaves no alarm.
        tap(s, "auto_notify_check");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Nor does the next start.
        app.onCreate();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
