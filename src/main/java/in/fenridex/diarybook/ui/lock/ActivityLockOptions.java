/*
 * Hosts the lock settings screen and guards it with the unlock screen. When a lock is set,
 * onCreate opens ActivityUnlock with "coming_from_settings" and no transition. Each onResume
 * places a fresh LockOptionsFragment in R.id.settings and clears the exit guards. It then either
 * finishes, when "unlock_back_pressed" was set, or opens the unlock screen, when "show_lock" and
 * "lock_set" are both true. onPause sets "show_lock" unless the user is leaving through up or
 * back, or the fragment reports lockChanged.
 */
package in.fenridex.diarybook.ui.lock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;

public class ActivityLockOptions extends AppCompatActivity {

    private static final String TAG = ActivityLockOptions.class.getSimpleName();
    private Logger logger;

    private LockOptionsFragment lockFragment;
    /**
     * True while leaving through up or back, so onPause does not request the lock on the way out.
     */
    private boolean exiting;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == android.R.id.home) {
            exiting = true;
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_options);
        ThemeHelper.applyTheme(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // The lock settings can only be changed after unlocking
        if(LApplication.getBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            intent.putExtra("coming_from_settings", true);
            startActivity(intent);
            // A zero transition makes the unlock screen appear without animation.
            overridePendingTransition(0, 0);
        }

        ThemeHelper.applyWindowTheme(this);
    }

    @Override
    protected void onPause() {

        // lockFragment is created in onResume, which the lifecycle always runs before onPause. A
        // true lockChanged on the fragment also skips raising show_lock.
        if (!exiting && !lockFragment.lockChanged) {
            DebugLog.log(TAG, "== onPause");
            LApplication.putBoolean("show_lock", true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger = new Logger(TAG);

        // A new fragment replaces the old one on every resume, and lockChanged is reset right
        // after, so only what happens during this visit counts.
        lockFragment = new LockOptionsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings, lockFragment).commit();

        exiting = false;
        lockFragment.lockChanged = false;

        // The flag is cleared before finishing so it acts only once, and the next visit to this
        // screen is not closed at once.
        if (LApplication.getBoolean("unlock_back_pressed", false)) {
            LApplication.putBoolean("unlock_back_pressed", false);
            exiting = true;
            finish();

        } else if(LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false) ) {
            startActivity(new Intent(ActivityLockOptions.this, ActivityUnlock.class));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        exiting = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
