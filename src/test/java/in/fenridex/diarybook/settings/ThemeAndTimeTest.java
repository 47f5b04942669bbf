/*
 * Robolectric tests of the colour theme picker, the automatic night mode and the 12/24-hour clock
 * switch, as seen in the main list, the viewer and the settings summaries. clockAt sets the local
 * time of day by choosing the default time zone. For that reason, restore puts the original zone
 * back after each test, and it also closes any viewer opened through ViewEntryTest.
 * nightModeWindow checks the rule itself through LApplication.getThemeMode, where 1 means light
 * and 2 dark, the same values the other test reads under light_dark.
 */
package in.fenridex.diarybook.settings;

import static in.fenridex.diarybook.settings.ReminderTest.idle;
import static in.fenridex.diarybook.settings.ReminderTest.openSettings;
import static in.fenridex.diarybook.settings.ReminderTest.pickTime;
import static in.fenridex.diarybook.settings.ReminderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.ui.settings.ActivitySettings;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ThemeOption;
import in.fenridex.diarybook.view.ViewEntryTest;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndTimeTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        new ViewEntryTest().closeViewers();
    }

    /** Moves the local clock to h:m by choosing the default time zone (the minute may tick on while the test runs). */
    static void clockAt(int h, int m) {
        // Current UTC minute of the day, from 0 to 1439.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        // The offset in minutes that moves UTC to h:m, kept in 0..1439 because Java's % can be
        // negative. For example, at 10:15 UTC (615), a target of 03:00 gives (180 - 615) % 1440 =
        // -435, then + 1440 = 1005, so GMT+16:45.
        long off = ((h * 60 + m - utc) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", off / 60, off % 60)));
    }

    static int attr(Activity a, int attr) {
        TypedValue v = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final colour or flag
        // value.
        a.getTheme().resolveAttribute(attr, v, true);
        return v.data;
    }

    static String firstTime(ActivityMain a) {
        idle();
        RecyclerView rv = a.findViewById(R.id.rv_dairy_list);
        // Only rows that have a tv_time view count; the first such row's text is returned, and a
        // list with none fails the test.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_time);
            if (t != null) return t.getText().toString();
        }
        throw new AssertionError("no entry row");
    }

    @Test
    public void themePickerRethemesTheList() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_main_theme);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.color_palette);
        // The dialog's grid is laid out only after the looper runs, so its children exist for the
        // click.
        idle();
        // Picks the palette cell at position 2, which the asserts below match to THEMES index 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, LApplication.getInt("theme_id", -1));
        // The controller now holds a new activity: confirming a theme recreates the main screen,
        // and the new one carries the chosen colours.
        assertNotSame(a, c.get());
        assertEquals(ThemeOption.THEMES.get(2).primaryColor, attr(c.get(), R.attr.colorPrimary));
        assertEquals(ThemeOption.THEMES.get(2).primaryDarkColor, c.get().getWindow().getStatusBarColor());
    }

    @Test
    public void autoNightModeDarkensInsideItsWindow() {
        // 23:30 lies inside the 22:00 to 6:00 window set below.
        clockAt(23, 30);
        ActivitySettings s = openSettings();
        tap(s, "auto_night_mode");
        // Tapping the duration opens two pickers in turn: the first sets the start, the second the
        // end.
        tap(s, "auto_night_mode_duration");
        pickTime(s, 22, 0);
        pickTime(s, 6, 0);
        // The summary uses the 12-hour form, since the 24-hour clock is off.
        assertEquals("From 10:00 PM till 6:00 AM", tap(s, "auto_night_mode_duration").getSummary().toString());
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // isLightTheme 0 means the dark theme was applied at creation.
        assertEquals(0, attr(a, R.attr.isLightTheme));
        assertEquals(2, LApplication.getInt("light_dark", 1)); // what the dialogs read

        // 12:00 is outside the window, so a newly created main screen is light again.
        clockAt(12, 0);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(attr(a, R.attr.isLightTheme) != 0);
        assertEquals(1, LApplication.getInt("light_dark", 1));
    }

    @Test
    public void clockFormatSwitchesListViewerAndSettings() {
        int id = ViewEntryTest.insert(Calendar.MAY, 4, 21, "Late", "<p>x</p>", "x", null, null, null);
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        // By default times show in 12-hour form, so 21:05 reads 9:05 PM.
        assertEquals("9:05 PM", firstTime(c.get()));

        // The main screen is paused and stopped while settings are open, as when leaving for
        // another screen, and is restarted afterwards.
        c.pause().stop();
        ActivitySettings s = openSettings();
        // The reminder summary is read before the switch so that both forms of 21:00 can be
        // compared.
        Object before = tap(s, "auto_notify_time").getSummary();
        tap(s, "rail_time");
        assertEquals("9:00 PM", before.toString());
        assertEquals("21:00", tap(s, "auto_notify_time").getSummary().toString());
        s.finish();

        c.restart().resume();
        idle();
        // After the restart the list shows the 24-hour time, and a newly opened viewer uses it in
        // its date line.
        assertEquals("21:05", firstTime(c.get()));
        assertTrue(((TextView) ViewEntryTest.page(ViewEntryTest.open(id)).findViewById(R.id.tv_date_time))
                .getText().toString().startsWith("21:05, "));
    }

    /** Rule: dark while auto night mode is on and the clock is in [from, till); the window may cross midnight. */
    @Test
    public void nightModeWindow() {
        clockAt(23, 0);
        assertEquals(1, LApplication.getThemeMode()); // auto night mode is off
        LApplication.putBoolean("auto_night_mode", true);
        // The default window, 21:00 till 08:00, crosses midnight.
        int[][] darkAt = {{21, 0}, {23, 0}, {3, 0}, {7, 30}};
        for (int[] t : darkAt) {
            clockAt(t[0], t[1]);
            // The failure message, such as 7:30, names the time that failed.
            assertEquals(t[0] + ":" + t[1], 2, LApplication.getThemeMode());
        }
        // 8:00 checks that the end is excluded.
        int[][] lightAt = {{8, 0}, {12, 0}, {20, 30}};
        for (int[] t : lightAt) {
            clockAt(t[0], t[1]);
            assertEquals(t[0] + ":" + t[1], 1, LApplication.getThemeMode());
        }
        // A window inside one day: 13:00 till 15:30.
        LApplication.putInt("auto_night_mode_from_hour", 13);
        LApplication.putInt("auto_night_mode_till_hour", 15);
        LApplication.putInt("auto_night_mode_till_min", 30);
        clockAt(14, 0);
        assertEquals(2, LApplication.getThemeMode());
        clockAt(15, 30);
        // 15:30 is the end, which is excluded, so the theme is light; 23:00 falls outside a window
        // that does not cross midnight.
        assertEquals(1, LApplication.getThemeMode());
        clockAt(23, 0);
        assertEquals(1, LApplication.getThemeMode());
    }
}
