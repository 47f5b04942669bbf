/*
 * Shows a month calendar with a list of diary entries for the selected day, and keeps the app lock
 * flags in step as the user comes and goes. onCreate picks the calendar view that matches the
 * theme, builds the adapter on a DiaryDatabase and loads the current day; day taps reload the
 * list, while month scrolls also redraw the month label and the day markers. EntryChangeListener
 * callbacks write the shared "item_change" value and offer undo for a deleted entry, and the
 * export callback offers to open the written file. onPause saves the scroll position and sets
 * "show_lock" unless the activity is finishing or an entry detail is open. onResume opens the
 * unlock screen when "show_lock" and "lock_set" are both true, and reloads the list when
 * "item_change" is 1, 2 or 3.
 */
package in.fenridex.diarybook.ui.calendar;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.EntryAdapter;
import in.fenridex.diarybook.listener.EntryChangeListener;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;
import in.fenridex.diarybook.util.ThemeOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityCalendar extends AppCompatActivity implements EntryChangeListener, ExportListener {

    private static final String TAG = ActivityCalendar.class.getSimpleName();

    /**
     * Snackbar from the latest deletion, kept so showMonth can dismiss it when the month changes;
     * it stays null until an entry is deleted.
     */
    private Snackbar snackbar;

    CompactCalendarView calendarView;
    DiaryDatabase entryRepository;
    EntryAdapter adapter;

    /**
     * First fully visible list row, saved in onPause and scrolled back to in onResume after a
     * reload; RecyclerView gives -1 (NO_POSITION) when no row is completely visible.
     */
    private int scrollPosition;
    /**
     * Day whose entries are listed. After a month scroll it becomes the date the calendar reports
     * for the new month, and onResume reloads with it.
     */
    private Date selectedDate;
    /**
     * Set when the activity is left on purpose (up, back, or opening an exported file) so that
     * onPause does not request the lock; onResume clears it.
     */
    private boolean finishing;

    @BindView(R.id.iv_arrow_left)
    ImageView ivArrowLeft;
    @BindView(R.id.iv_arrow_right)
    ImageView ivArrowRight;

    @BindView(R.id.tv_month_year)
    TextView tvMonthYear;

    @BindView(R.id.rv_entries)
    RecyclerView rvEntries;

    @BindView(R.id.tv_empty)
    TextView tvEmpty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned theme value selects the calendar view and the arrow icons below.
        int theme = LApplication.applyTheme(ActivityCalendar.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Fills the @BindView fields and hooks up the @OnClick arrows; this must run before
        // ivArrowLeft and ivArrowRight are used in the dark branch.
        ButterKnife.bind(this);
        ThemeHelper.applyTheme(ActivityCalendar.this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.app_name));


        // 1 is the light theme; each theme has its own calendar view in the layout
        if( 1 == theme ) {
            calendarView = (CompactCalendarView) findViewById(R.id.cv_main);
            findViewById(R.id.cv_main_dark).setVisibility(View.GONE);
        } else {
            calendarView = (CompactCalendarView) findViewById(R.id.cv_main_dark);
            findViewById(R.id.cv_main).setVisibility(View.GONE);
            // The dark theme swaps both arrows for white icons.
            ivArrowLeft.setImageResource(R.drawable.ic_arrow_left_white_24dp);
            ivArrowRight.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }

        // The same database instance becomes the adapter's presenter, so actions in the list and
        // reloads on this screen work on the same data.
        entryRepository = new DiaryDatabase(this, null);

        adapter = new EntryAdapter(this);
        adapter.setPresenter(entryRepository);

        // Starts on the current day: fill the list first, then the header and markers for the
        // current month.
        selectedDate = new Date();
        updateEntries( selectedDate );
        showMonth(selectedDate);

        calendarView.shouldDrawIndicatorsBelowSelectedDays(true);

        calendarView.setUseThreeLetterAbbreviation(true);
        rvEntries.setLayoutManager(new LinearLayoutManager(this));
        rvEntries.setAdapter(adapter);
        rvEntries.setNestedScrollingEnabled(false);

        calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                selectedDate = date;
                updateEntries( date );
            }

            @Override
            public void onMonthScroll(Date date) {
                selectedDate = date;
                showMonth( date );
                updateEntries( date );
            }
        });

        ThemeHelper.applyWindowTheme(this);
    }

    /**
     * Replaces the adapter's rows with the entries stored for the given day and shows the empty
     * label when there are none.
     */
    private void updateEntries( Date date ) {

        ArrayList<Entry> entries = entryRepository.getEntriesForDate( date );
        adapter.setEntries( entries );

        if(entries.isEmpty()) tvEmpty.setVisibility(View.VISIBLE);
        else tvEmpty.setVisibility(View.GONE);
    }

    /**
     * Sets the month header and redraws the day markers from the entry timestamps of that month.
     */
    private void showMonth( Date date ) {

        tvMonthYear.setText( AppUtils.formatMonthYear( date ));

        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTimeInMillis(date.getTime());
        // Only the zero-based month index reaches the repository: any date in March passes 2.
        int month = calendarDate.get(Calendar.MONTH);
        ArrayList<Long> dates = entryRepository.getTimestampsForMonth( month );

        // Mark every day of the month that has an entry
        List<Event> events = new ArrayList<>();
        for( long timestamp : dates ) {
            // Each marker uses the current theme's primary color and an empty description. There
            // is one event per timestamp, so several entries on one day add several events.
            Event event = new Event(
                    (ThemeOption.THEMES.get( LApplication.getThemeIndex() )).primaryColor,
                    timestamp, "");
            events.add(event);
        }

        // Old markers are removed first so the previous month's markers do not carry over.
        calendarView.removeAllEvents();
        calendarView.addEvents(events);

        // A pending undo for a deleted entry is dropped once the month changes.
        if( snackbar != null && snackbar.isShown() )
            snackbar.dismiss();
    }

    @Override
    public void exportEntry(final DiaryEntry entry, final int format) {

        // This activity is passed as the ExportListener, and its showExportSnackbar then offers to
        // open the result.
        AppUtils.exportEntry(ActivityCalendar.this, entry, format, this);
    }

    @OnClick(R.id.iv_arrow_left)
    void onLeftArrowClicked() { calendarView.scrollLeft(); }

    @OnClick(R.id.iv_arrow_right)
    void onRightArrowClicked() { calendarView.scrollRight(); }

    @Override
    public void showExportSnackbar(final String path, int format) {

        final String message = getString(R.string.pdf_exported);
        // Format 0 opens as plain text; every other format value opens as PDF.
        final String mimeType = (format == 0) ? "text/plain" : "application/pdf";

        Snackbar.make(findViewById(R.id.cl_dairy), message, Snackbar.LENGTH_LONG)
                .
                        setAction(getString(R.string.action_open), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                File filePath = new File(path);
                                Uri fileUri;
                                // LApplication.getFileUri turns the path into the Uri for the
                                // viewer. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
                                // read it, and FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of
                                // the back stack.
                                fileUri = LApplication.getFileUri(filePath);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(fileUri, mimeType);
                                startActivity(intent);

                                // Marks the coming pause as intentional so onPause does not set
                                // show_lock while the viewer is on top. That pause follows this
                                // handler's return.
                                finishing = true;
                            }
                        })
                .
                        setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color))
                .show();
    }

    @Override
    public void onEntryDeleted() {
        // 3 records a deletion in the shared item_change value, which onResume treats as a reason
        // to reload.
        LApplication.putInt("item_change", 3);

        snackbar = Snackbar.make(findViewById(R.id.cl_dairy), getString(R.string.message_entry_deleted), Snackbar.LENGTH_LONG)
                .
                        setAction(getString(R.string.action_undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Undo puts the last deleted entry back into the database and
                                // hands the returned entry to the adapter to show again.
                                adapter.onEntryRestored(entryRepository.reinsertDeletedEntry());
                            }
                        })
                .
                        setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color));
        snackbar.show();
    }

    @Override
    public void onEntryModified() {
        // 2 records a modification, and onResume reloads for it.
        LApplication.putInt("item_change", 2);
    }

    /**
     * These adapter callbacks switch the empty label on and off without a full reload.
     */
    @Override
    public void onEmptyResults() { tvEmpty.setVisibility(View.VISIBLE); }

    @Override
    public void onEntryEdited() { tvEmpty.setVisibility(View.GONE); }

    @Override
    public void onEntryOpened() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        final int itemId = menuItem.getItemId();

        if (itemId == android.R.id.home) {
            // Set before finish so the pause that follows does not request the lock.
            finishing = true;
            finish();
            return false;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Logger(TAG);
        DebugLog.log(TAG, "== onResume" + LApplication.getBoolean("show_lock", false));

        // Returning here clears both guards, so the next pause requests the lock unless something
        // sets them again.
        finishing = false;
        adapter.detailOpen = false;
        // Both flags must be true: a lock has been set, and a pause has asked for it.
        if(LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false) ) {
            startActivity(new Intent(ActivityCalendar.this, ActivityUnlock.class));
        }

        int itemChange = LApplication.getInt("item_change", -1);

        // Reload the list when entries were changed on another screen
        if (itemChange == 1 || itemChange == 2 || itemChange == 3) {
            updateEntries(selectedDate);
            // Restores the row saved in onPause; this only happens after a reload.
            rvEntries.scrollToPosition(scrollPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the app: ask for the lock on return
        if (!finishing && !adapter.detailOpen) {
            LApplication.putBoolean("show_lock", true);
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvEntries.getLayoutManager();
        scrollPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onBackPressed() {
        // Back also counts as leaving on purpose.
        finishing = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
