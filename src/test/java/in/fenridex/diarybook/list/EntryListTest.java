package in.fenridex.diarybook.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.h.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.util.AdRequestFactory;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

    @Before
    public void clearFilter() {
        ActivityMain.selectedTags.clear();
    }

    /** Saves an entry the way the editor does; day d of 0-based month m, at 10:00. */
    static int insert(int y, int m, int d, String title, int starred, String tags, String images) {
        Context ctx = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, 10, 0);
        return (int) new DiaryDatabase(ctx).insertEntry(new DiaryEntry(-1, y, m, d, 10, 0,
                AdRequestFactory.getMonthName(ctx, m), AdRequestFactory.getDayName(ctx, c.get(Calendar.DAY_OF_WEEK)),
                c.getTimeInMillis(), title + " text", "<p>" + title + " text</p>", starred, 0, title, title + " text",
                0, tags, images, 2, null));
    }

    static RecyclerView list(ActivityMain a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.rv_dairy_list);
    }

    /** The month headers and titles on screen, top to bottom. */
    static List<String> shown(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView t = row.findViewById(R.id.tv_month) != null ? row.findViewById(R.id.tv_month) : row.findViewById(R.id.tv_title);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void monthHeadersAndPaging() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, Calendar.JANUARY, 1);
        for (int i = 1; i <= 60; i++) {
            insert(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), "E" + i, 0, null, null);
            c.add(Calendar.DATE, 1);
        }
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RecyclerView rv = list(a);
        List<String> top = shown(rv);
        assertEquals("March 2023", top.get(0));
        assertEquals("E60", top.get(1));
        assertEquals("February 2023", top.get(2));
        // first page: 50 entries and their 3 months
        assertEquals(53, rv.getAdapter().getItemCount());
        rv.scrollToPosition(52);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(63, rv.getAdapter().getItemCount());
        rv.scrollToPosition(62);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> bottom = shown(rv);
        assertEquals("E1", bottom.get(bottom.size() - 1));
    }
}
