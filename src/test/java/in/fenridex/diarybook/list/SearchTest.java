/*
 * Drives the search screen with three entries. Before anything is typed it lists every entry under
 * its month. A term with no match shows the no-results view, and a term matching part of one title
 * narrows the list to that entry. Clicking the result starts ActivityViewEntry with the entry id,
 * the search flag and the typed term as extras.
 */
package in.fenridex.diarybook.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.searchdairy.ActivitySearchDairy;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typeTermSeeMatchesOpenOne() {
        EntryListTest.insert(2023, 0, 5, "Rain walk", 0, null, null);
        int id = EntryListTest.insert(2023, 1, 9, "Trip", 0, null, null);
        EntryListTest.insert(2023, 0, 7, "Sunny day", 0, null, null);
        ActivitySearchDairy a = Robolectric.buildActivity(ActivitySearchDairy.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySearchDairy.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.rv_search_results);
        // January holds "Rain walk" and "Sunny day" and February holds "Trip": 2 headers plus 3
        // entries.
        assertEquals(5, rv.getAdapter().getItemCount()); // all entries and their months before a term is typed
        EditText input = a.findViewById(R.id.et_search);
        input.setText("zzz");
        // Results are applied through the main looper, so it is drained after each text change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_results).getVisibility());
        // "rip" matches inside "Trip", so matching is by substring, not by word start.
        input.setText("rip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals(Arrays.asList("February 2023", "Trip"), EntryListTest.shown(rv));
        // Child 1 is "Trip", under the February header.
        rv.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityViewEntry.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("entry_id", -1));
        assertTrue(open.getBooleanExtra("is_search", false));
        // The exact typed term is passed on, not a normalised form.
        assertEquals("rip", open.getStringExtra("search_text"));
    }
}
