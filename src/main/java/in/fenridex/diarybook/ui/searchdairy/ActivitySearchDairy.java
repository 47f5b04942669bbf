/*
 * Provides a diary search screen: a search box with history suggestions sits over a
 * SearchResultsFragment that loads and shows the matching entries. Each keystroke passes the text
 * to the fragment's search. The Enter key, the IME search action or the search menu item run
 * performSearch, which also saves queries of more than two characters to the shared search history
 * and rebuilds the suggestion dropdown and the menu. Entry callbacks write an "item_change" marker
 * to app preferences, and the fragment reads it on resume to decide whether to reload. isLeaving
 * and the adapter's detailOpen flag decide in onPause whether "show_lock" is set; onResume clears
 * both flags and opens ActivityUnlock when "show_lock" and "lock_set" are both true.
 */
package in.fenridex.diarybook.ui.searchdairy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.listener.EntryChangeListener;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;
import in.fenridex.diarybook.util.ToastHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Entry rows and exports in the results list report back through the ExportListener and
 * EntryChangeListener callbacks.
 */
public class ActivitySearchDairy extends AppCompatActivity implements ExportListener, EntryChangeListener {

    private static final String TAG = ActivitySearchDairy.class.getSimpleName();

    private InputMethodManager inputMethodManager;
    private SearchResultsFragment resultsFragment;
    private AutoCompleteTextView searchInput;
    private Toolbar toolbar;

    /**
     * Value returned by LApplication.applyTheme in onCreate; 1 selects the light dropdown layout
     * for suggestions, and any other value selects the dark one.
     */
    private int themeId;
    private Logger logger;
    /**
     * Set to true just before a move that must not bring up the lock: back, home, or opening an
     * exported file. onResume resets it to false.
     */
    private boolean isLeaving;

    /**
     * Rebuilds the adapter from the whole stored history each time, so suggestions match the
     * history after every add or clear and on each resume.
     */
    private void refreshSuggestions() {
        Set<String> keywords = LApplication.getSearchHistory();
        String[] keyArray = keywords.toArray(new String[keywords.size()]);
        ArrayAdapter<String> adapter;
        if (1 == themeId) {
            adapter = new ArrayAdapter<>(this, R.layout.layout_autocomplete_dropdown, keyArray);
        } else {
            adapter = new ArrayAdapter<>(this, R.layout.layout_autocomplete_dropdown_dark, keyArray);
        }
        searchInput.setAdapter(adapter);
    }

    private void performSearch() {
        String query = searchInput.getText().toString();

        // Only queries longer than two characters are kept in the history
        if (AppUtils.isValidQuery(query) && 2 < query.length()) {
            // addSearchHistory takes a set, so the single query is wrapped in one. For example
            // "abc" (3 characters) is stored, but "ab" is not.
            Set<String> history = new HashSet<>();
            history.add(query);
            LApplication.addSearchHistory(history);
            refreshSuggestions();
            // Makes onCreateOptionsMenu run again, so the clear-history item appears once the
            // history is no longer empty.
            invalidateOptionsMenu();
        }

        searchInput.dismissDropDown();

        // Leaving the screen only keeps the query; its results are not searched for any more.
        if (!isDestroyed())
            resultsFragment.search(query);
    }

    @Override
    public void exportEntry(DiaryEntry dairyEntry, int format) {
        AppUtils.exportEntry(this, dairyEntry, format, this);
    }

    @Override
    public void showExportSnackbar(final String fullPath, final int format) {
        String message = getString(R.string.pdf_exported);
        // Format 0 means a plain-text export; any other format is opened as a PDF.
        final String mimeType = (format == 0) ? "text/plain" : "application/pdf";
        Snackbar.make(findViewById(R.id.cl_dairy),
                      message,
                      Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_open),
                           new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   File outFile = new File(fullPath);
                                   Intent target = new Intent(Intent.ACTION_VIEW);
                                   // NO_HISTORY keeps the viewer off the back stack, and
                                   // GRANT_READ_URI_PERMISSION lets the receiving app read the URI
                                   // built by LApplication.getFileUri.
                                   target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                   target.setDataAndType(LApplication.getFileUri(outFile), mimeType);
                                   startActivity(target);
                                   // Opening the viewer pauses this screen; the flag keeps that
                                   // pause from setting "show_lock".
                                   isLeaving = true;
                               }
                           })
                .setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color))
                .show();
    }

    @Override
    public void onEntryDeleted() {
        // Marker 3 is one of the values (1, 2, 3) that makes the fragment's onResume reload its
        // results.
        LApplication.putInt("item_change", 3);

        resultsFragment.showUndoDeleteSnackbar();
    }

    @Override
    public void onEntryEdited() {
        LApplication.putInt("item_change", 2);
        // Marker 2 leads to the same reload on return, and the empty-results message is hidden
        // right away.
        resultsFragment.hideEmptyView();
    }

    @Override
    public void onEntryModified() {
        LApplication.putInt("item_change", 2);
    }

    @Override
    public void onSearchCleared() {

    }

    @Override
    public void onEmptyResults() {
        resultsFragment.showEmptyView();
    }

    @Override
    public void onBackPressed() {
        isLeaving = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with it.
        themeId = LApplication.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_dairy);
        ButterKnife.bind(this);
        ThemeHelper.applyTheme(this);

        toolbar = LApplication.setupToolbar(this, true);

        getSupportActionBar().setTitle(getString(R.string.app_name));

        // The fragment is only created here and is added by the transaction below. Its adapter and
        // loader exist only after its onActivityCreated runs, which onResume and the text watcher
        // depend on.
        resultsFragment = new SearchResultsFragment();

        searchInput = (AutoCompleteTextView) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live search on every change, including to empty text. This path never writes to
                // the search history; only performSearch does.
                resultsFragment.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the keyboard's search action runs the full
                // search. The keyboard is hidden for any editor action, and returning false leaves
                // the default handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_SEARCH)) {

                    performSearch();

                }
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                return false;
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.dairy_search_results,
                                              resultsFragment);
        // commit() is asynchronous; the fragment is attached when the fragment manager runs
        // pending transactions, not at this call.
        transaction.commit();

        ThemeHelper.applyWindowTheme(this);

        // Focuses the box; onResume then forces the soft keyboard open.
        searchInput.requestFocus();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search_dairy, menu);

        int numHistory = LApplication.getSearchHistory()
                .size();
        MenuItem clearHistory = menu.findItem(R.id.action_clear_history);
        // Example: with three stored queries the clear-history item is shown; with none it is
        // hidden.
        if (0 < numHistory) {
            clearHistory.setVisible(true);
        } else {
            clearHistory.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called when the screen closes, so whatever query is left in the box is offered to the
        // history step of performSearch.
        performSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_history:
                LApplication.clearSearchHistory();
                refreshSuggestions();
                ToastHelper.showSuccessToast(getString(R.string.clear_success));
                invalidateOptionsMenu();
                // Clearing the text fires the text watcher with an empty string, and the fragment
                // then reloads all entries.
                searchInput.setText("");
                break;
            case R.id.action_search_reminder:
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                performSearch();
                break;
            case android.R.id.home:
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                isLeaving = true;
                finish();
                // Home hides the keyboard and marks the exit as deliberate, so onPause does not
                // set the lock flag before finish.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Require the lock screen again unless the user is moving elsewhere within the app
        if (!isLeaving && !resultsFragment.adapter.detailOpen) {
            LApplication.putBoolean("show_lock", true);
        }
        // The keyboard is hidden on every pause, whether or not the lock was armed.
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger = new Logger(TAG);
        DebugLog.log(TAG, "== onResume" + LApplication.getBoolean("show_lock", false));

        isLeaving = false;
        // Both flags are reset on each resume, so every later pause sets the lock unless one of
        // them is set again before it.
        resultsFragment.adapter.detailOpen = false;

        // SHOW_FORCED opens the keyboard for the focused search box each time the screen resumes.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        refreshSuggestions();

        // The unlock screen opens only when a pause armed "show_lock" and a lock is configured
        // ("lock_set").
        if (LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            startActivity(intent);
        }
    }
}
