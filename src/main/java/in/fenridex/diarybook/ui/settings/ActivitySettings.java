/*
 * Hosts the settings fragment and acts as the export listener that offers to open an exported
 * file. The show_lock preference is rewritten on every pause: false when the activity is leaving
 * on purpose or the fragment is waiting on a result, true otherwise. onResume clears both of those
 * flags and, when show_lock and lock_set are both true, starts ActivityUnlock over this screen.
 */
package in.fenridex.diarybook.ui.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;

import java.io.File;

public class ActivitySettings extends AppCompatActivity
        implements ExportListener {

    private static final String TAG = "ActivitySettings";
    private boolean exiting;
    private Logger logger;
    /**
     * Kept in a field so onPause and onResume can read and reset its awaitingResult, and so
     * permission results can be forwarded to it.
     */
    private SettingsFragment settingsFragment;
    public int theme;

    @Override
    public void onBackPressed() {
        exiting = true;
        DebugLog.log(TAG, "== onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ThemeHelper.applyTheme(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.title_settings));

        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment).commit();

        ThemeHelper.applyWindowTheme(this);
    }

    @Override
    protected void onDestroy() {
        DebugLog.log(TAG, "== onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow marks exiting before finishing, so the pause that follows writes show_lock
        // as false.
        if(item.getItemId() == android.R.id.home){
            exiting = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        boolean showLock = true;

        // Example: a pause while the fragment awaits a result stores false; an ordinary pause,
        // such as going to the home screen, stores true.
        if (exiting || settingsFragment.awaitingResult) {
            showLock = false;
        } else {
            DebugLog.log(TAG, "== onPause");
        }
        LApplication.putBoolean("show_lock", showLock);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.log("=== super", "onRequestPermissionsResult" + requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger = new Logger(TAG);
        // Clearing both flags here makes each one cover only the next pause.
        exiting = false;
        settingsFragment.awaitingResult = false;

        // Both preferences must be true: a pending lock is only shown when a lock has been
        // configured.
        if(LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false)) {
            Intent intent = new Intent(ActivitySettings.this, ActivityUnlock.class);
            startActivity(intent);
        }
    }

    @Override
    public void showExportSnackbar(final String path, int type) {
        final String message = getString(R.string.pdf_exported);
        // A type of 0 selects text/plain; any other value is opened as PDF, while the message text
        // is the same for both.
        String mimetype = "application/pdf";
        if(type == 0)
            mimetype = "text/plain";
        final String finalMimetype = mimetype;

        // findViewById looks up cl_dairy in this activity's content, so that view must be present
        // for the snackbar to appear.
        Snackbar.make(findViewById(R.id.cl_dairy), message, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_open), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = LApplication.getFileUri(new File(path));

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The read grant lets the viewer open the URI from
                        // LApplication.getFileUri; NO_HISTORY keeps the viewer out of the back
                        // stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, finalMimetype);
                        ActivitySettings.this.startActivity(intent);
                        // Set so the pause caused by the viewer opening does not raise show_lock;
                        // the click handler returns before that pause is dispatched.
                        exiting = true;
                    }
                })
                .setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color))
                .show();
    }
}
