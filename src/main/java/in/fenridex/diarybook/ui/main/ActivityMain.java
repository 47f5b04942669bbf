package in.fenridex.diarybook.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.base.ThemeChangeListener;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.listener.TagFilterListener;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.calendar.ActivityCalendar;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.ui.searchdairy.ActivitySearchDairy;
import in.fenridex.diarybook.ui.settings.ActivitySettings;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.DialogHelper;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ThemeHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The launcher. It hosts EntryListFragment and forwards the entry list's export and entry-change
 * callbacks to it. Its menu opens search, the calendar, settings, the theme dialog, the tag filter
 * and the sort and starred choices.
 */
public class ActivityMain extends AppCompatActivity implements TagFilterListener, ExportListener, ThemeChangeListener {

    /**
     * Tags the list is filtered by. Empty means no tag filter; DiaryDatabase.readByTags reads it.
     */
    public static Set<String> selectedTags = new HashSet<>();

    private EntryListFragment entryListFragment;
    /**
     * 2 lists the oldest entries first, any other value the newest first (EntryListFragment.applySort).
     */
    private int sortValue = 1;
    /**
     * 0 lists every entry, 1 only starred ones.
     */
    private int filterId = 0;
    /**
     * Set when this screen opens another screen of the app, so that onPause does not request the
     * lock.
     */
    private boolean isLeaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ThemeHelper.applyTheme(this);
        LApplication.setupToolbar(this, false);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        if (savedInstanceState != null) {
            sortValue = savedInstanceState.getInt("sort_value", 1);
            filterId = savedInstanceState.getInt("filter_id", 0);
        }

        // A new fragment is made on every creation, so a recreated screen keeps the chosen order
        // and filter.
        entryListFragment = new EntryListFragment();
        Bundle args = new Bundle();
        args.putString("sort_order", 2 == sortValue ? "ASC" : "DESC");
        entryListFragment.setArguments(args);
        entryListFragment.applySort(sortValue, filterId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_entry_list, entryListFragment)
                .commit();

        ThemeHelper.applyWindowTheme(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's views exist once onStart has run.
        entryListFragment.refreshAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(2 == sortValue ? R.id.action_main_oldest_first : R.id.action_main_newest_first).setChecked(true);
        menu.findItem(0 == filterId ? R.id.action_main_all_entries : R.id.action_main_starred_only).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_main_search:
                isLeaving = true;
                startActivity(new Intent(this, ActivitySearchDairy.class));
                return true;
            case R.id.action_main_calendar:
                isLeaving = true;
                startActivity(new Intent(this, ActivityCalendar.class));
                return true;
            case R.id.action_main_settings:
                isLeaving = true;
                startActivity(new Intent(this, ActivitySettings.class));
                return true;
            case R.id.action_main_theme:
                DialogHelper.showThemeDialog(this);
                return true;
            case R.id.action_main_filter_tags:
                showTagFilter();
                return true;
            case R.id.action_main_newest_first:
                changeSort(1, filterId);
                return true;
            case R.id.action_main_oldest_first:
                changeSort(2, filterId);
                return true;
            case R.id.action_main_all_entries:
                changeSort(sortValue, 0);
                return true;
            case R.id.action_main_starred_only:
                changeSort(sortValue, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * applySort only stores the values, so the list is reloaded here.
     */
    private void changeSort(int sortValue, int filterId) {
        this.sortValue = sortValue;
        this.filterId = filterId;
        entryListFragment.applySort(sortValue, filterId);
        entryListFragment.refreshEntries();
        showListState();
        invalidateOptionsMenu();
    }

    /**
     * After a reload with other filters, the empty-list message follows what the list now holds.
     */
    private void showListState() {
        if (entryListFragment.entryAdapter.getItemCount() == 0) {
            onEmptyResults();
        } else {
            onEntryEdited();
        }
    }

    /**
     * Offers every tag stored with an entry. The dialog works on a copy of selectedTags, so Cancel
     * leaves the filter as it was.
     */
    private void showTagFilter() {
        Set<String> tags = new HashSet<>();
        // Each entry's tags end with ';', and the distinct tag strings come back joined.
        for (String tag : new DiaryDatabase(this).getAllTags().split(";")) {
            if (!tag.isEmpty()) {
                tags.add(tag);
            }
        }
        DialogHelper.showTagFilterDialog(this, new DialogHelper.FilterCallback() {
            @Override
            public void apply(Set<String> tags) {
                selectedTags.clear();
                selectedTags.addAll(tags);
                entryListFragment.updateTagVisibility();
                showListState();
            }
        }, new HashSet<>(selectedTags), tags);
    }

    @Override
    public void resetSearchTags() {
        // The "show all" message appears when no tag is selected but the starred filter hides
        // every entry, so both filters are cleared.
        selectedTags.clear();
        filterId = 0;
        entryListFragment.applySort(sortValue, filterId);
        entryListFragment.updateTagVisibility();
        showListState();
        invalidateOptionsMenu();
    }

    @Override
    public void onThemeChanged() {
        // The theme is applied in onCreate, so the screen is created again.
        isLeaving = true;
        recreate();
    }

    @Override
    public void exportEntry(DiaryEntry entry, int format) {
        AppUtils.exportEntry(this, entry, format, this);
    }

    @Override
    public void showExportSnackbar(String path, int format) {
        entryListFragment.showExportSnackbar(path, format);
    }

    @Override
    public void onEntryDeleted() {
        entryListFragment.showDeletedSnackbar();
    }

    @Override
    public void onEntryEdited() {
        entryListFragment.hideEmptyState();
    }

    @Override
    public void onEntryModified() {

    }

    @Override
    public void onEmptyResults() {
        // Entries outside the current filter make the message offer to show them all.
        entryListFragment.updateEmptyState(new DiaryDatabase(this).getEntryCount() > 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("sort_value", sortValue);
        outState.putInt("filter_id", filterId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the app requests the lock for the next start. Opening another screen of the
        // app, the editor, an entry or an exported file does not.
        if (!isLeaving && !entryListFragment.isReturningFromEditor && !entryListFragment.entryAdapter.detailOpen) {
            LApplication.putBoolean("show_lock", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLeaving = false;
        entryListFragment.isReturningFromEditor = false;
        entryListFragment.entryAdapter.detailOpen = false;

        // Settings stores this when the clock format changes, so the list shows times anew.
        if (LApplication.getBoolean("recreate_needed", false)) {
            LApplication.putBoolean("recreate_needed", false);
            isLeaving = true;
            recreate();
            return;
        }

        if (LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }
}
