/*
 * Drives the calendar screen end to end. Entries are inserted through EntryListTest.insert, then
 * ActivityCalendar is built and its month view is checked for event dots. A day cell is tapped
 * with synthetic touches, the day's single list row is clicked to open the viewer, and the left
 * arrow moves to the previous month. tap() places its touches from the month's first weekday and
 * the view's per-day height, so it relies on the view already being laid out.
 */
package in.fenridex.diarybook.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.calendar.ActivityCalendar;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void marksDaysTapDayOpenEntry() {
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH);
        // the screen opens on today; the tapped day is another one
        int day = now.get(Calendar.DATE) == 2 ? 1 : 2;
        // 3 - day is whichever of days 1 and 2 was not picked. For example, day 2 puts "Other" on
        // day 1, so the current month holds exactly two entries.
        EntryListTest.insert(y, m, 3 - day, "Other", 0, null, null);
        int id = EntryListTest.insert(y, m, day, "Tapped", 0, null, null);
        // The same month a year back and one entry in the previous month both fall outside the
        // shown month, so they must not add to the count checked below.
        EntryListTest.insert(y - 1, m, 3, "Last year", 0, null, null);
        Calendar prev = Calendar.getInstance();
        prev.add(Calendar.MONTH, -1);
        // Year and month are both read from prev, so in January the entry lands in December of the
        // year before.
        EntryListTest.insert(prev.get(Calendar.YEAR), prev.get(Calendar.MONTH), 4, "Earlier", 0, null, null);

        ActivityCalendar a = Robolectric.buildActivity(ActivityCalendar.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCalendar.class)).setup().get();
        // Runs the work the activity posted on setup, so the events are loaded before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        CompactCalendarView cv = a.findViewById(R.id.cv_main);
        // Only "Other" and "Tapped" are in the month of today's date.
        assertEquals(2, cv.getEventsForMonth(now.getTime()).size());

        tap(cv, y, m, day);
        RecyclerView rv = a.findViewById(R.id.rv_entries);
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap the list holds just the entries of the chosen day, which is the one
        // "Tapped" row.
        assertEquals(1, rv.getChildCount());
        assertEquals("Tapped", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        rv.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityViewEntry.class.getName(), open.getComponent().getClassName());
        // The viewer intent carries the id returned by insert under "entry_id"; -1 is only the
        // default if the extra is missing.
        assertEquals(id, open.getIntExtra("entry_id", -1));

        a.findViewById(R.id.iv_arrow_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the left arrow, the previous month's events hold the single "Earlier" entry.
        assertEquals(1, cv.getEventsForMonth(prev.getTime()).size());
    }

    /** Taps the cell of day d in the shown month (weeks start on Monday, row 0 holds the day names). */
    private static void tap(CompactCalendarView cv, int y, int m, int d) {
        // The view is drawn once into an off-screen bitmap before its cell metrics are read and
        // the touches are sent.
        cv.draw(new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, 1);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), and (dow + 5) % 7 turns that into a
        // Monday-first column: Monday gives 0 and Sunday gives 6. For example, a month starting on
        // Wednesday (4) gives offset 2, so day 1 is cell 2 and day 2 is cell 3.
        int cell = d - 1 + (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        float w = cv.getWidth() / 7, h = cv.getHeightPerDay();
        // x is the centre of the column. The 1.5 adds one row for the day names plus half a row to
        // reach the cell's middle, so cell 3 lands at (3.5w, 1.5h).
        float x = w * (cell % 7 + 0.5f), yy = h * (cell / 7 + 1.5f);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap rather than a swipe.
        cv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, yy, 0));
        cv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, yy, 0));
    }
}
