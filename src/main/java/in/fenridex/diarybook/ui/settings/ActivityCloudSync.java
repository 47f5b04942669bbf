/*
 * Connects a Google account and backs up or restores the diary through DriveSyncManager, which
 * reports back through the Callback methods here. Each button sets pendingAction and calls
 * continueSync. continueSync works through storage permission first, then choosing or reconnecting
 * the account, then the action itself. The permission result and onSignInSuccess both call
 * continueSync again, so one tap can pass through several steps. One lazily created ProgressDialog
 * is shown while connecting, backing up or restoring, and callbacks or onActivityResult hide it.
 * launchingExternal marks pauses caused by this screen's own navigation, so onPause does not set
 * "show_lock"; onResume opens ActivityUnlock when "show_lock" and "lock_set" are both true.
 */
package in.fenridex.diarybook.ui.settings;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.backup.DriveSyncManager;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;
import in.fenridex.diarybook.util.ThemeOption;

public class ActivityCloudSync extends AppCompatActivity
        implements DriveSyncManager.Callback {

    private static final String TAG = ActivityCloudSync.class.getSimpleName();

    private TextView accountLabel;
    private TextView lastBackupLabel;
    private ImageView connectionIcon;
    private ImageView backupIcon;
    private ImageView restoreIcon;
    private AppCompatButton connectionButton;
    private AppCompatButton backupButton;
    private AppCompatButton restoreButton;

    /**
     * Value returned by LApplication.applyTheme; 1 selects the light progress and alert dialog
     * styles, and any other value selects the dark ones.
     */
    private int themeMode;

    private String accountName;
    /**
     * 302 is set by the connect button, 303 by backup and 304 by restore. continueSync's switch
     * acts only on 303 and 304, so a connect ends once sign-in succeeds.
     */
    private int pendingAction;
    /**
     * Primary color of the ThemeOption stored under "theme_id", used to tint the buttons and
     * icons.
     */
    private int themeAccentColor;

    /**
     * Built with a null adapter; it is used here only for getEntryCount before a backup.
     */
    private DiaryDatabase entryStore;

    /**
     * Set to true before a sign-in, permission request, back or home, so the next onPause does not
     * arm the lock; onPause clears it.
     */
    private boolean launchingExternal;

    private ProgressDialog progressDialog;
    private DriveSyncManager driveSyncManager;

    private void tintView(View view) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(themeAccentColor));
    }

    private void tintIcon(ImageView icon) {
        icon.setColorFilter(themeAccentColor);
    }

    private void showProgress(String message) {

        // Created once and reused, so the theme chosen at first use stays for later messages.
        if (null == progressDialog) {
            if (1 == themeMode) {
                progressDialog = new ProgressDialog(this, R.style.ProgressDialogLight);
            } else {
                progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_HOLO_DARK);
            }

        }
        // Not cancelable by the user; only hideProgress dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void refreshViews() {

        tintView(connectionButton);
        tintView(backupButton);
        tintView(restoreButton);

        tintIcon(connectionIcon);
        tintIcon(backupIcon);
        tintIcon(restoreIcon);

        updateAccountLabel();

        updateLastBackupLabel();
    }

    private void updateLastBackupLabel() {
        String lastBackUp = driveSyncManager.getLastBackupTime();
        // An empty last-backup string hides the label.
        if (lastBackUp.equals("")) {
            lastBackupLabel.setText("");
            lastBackupLabel.setVisibility(View.GONE);
        } else {

            lastBackupLabel.setVisibility(View.VISIBLE);
            // The label text uses the millisecond value in "last_backup_time_millis_2", with 0 as
            // the default, not the string checked above.
            long millis = LApplication.getLong("last_backup_time_millis_2", 0L);
            lastBackupLabel.setText(getString(R.string.last_backup) + AppUtils.formatTimestamp(millis));
        }
    }

    private void updateAccountLabel() {
        String accName = driveSyncManager.getAccountName();
        // A non-empty account name puts the button in its disconnect state and shows the account;
        // an empty one gives the connect state.
        if (!accName.equals("")) {
            connectionButton.setText(getString(R.string.drive_disconnect));
            accountLabel.setVisibility(View.VISIBLE);

            accountLabel.setText(getString(R.string.account) + driveSyncManager.getAccountName());
        } else {
            connectionButton.setText(getString(R.string.drive_connect));
            accountLabel.setText("");
            accountLabel.setVisibility(View.GONE);
        }
    }

    // Runs the pending action once storage permission and a signed-in account are available
    private void continueSync() {
        // Permission comes first. The grant result comes back through onRequestPermissionsResult,
        // which calls this method again.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            if (!driveSyncManager.getAccountName().equals("")) {
                // The account is known but not signed in, so sign-in runs again; onSignInSuccess
                // then calls this method to reach the switch.
                if (!driveSyncManager.isSignedIn()) {
                    accountName = driveSyncManager.getAccountName();
                    startConnect();
                } else {

                    switch (pendingAction) {
                        case 303:
                            startBackup();
                            break;
                        case 304:
                            chooseRestoreMode();
                            break;
                    }

                }
            } else {
                // No stored account, so the account picker is shown.
                switchAccount();
            }
        }
    }

    private void hideProgress() {
        // Can be called when no dialog was ever created or it is already hidden.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void switchAccount() {
        // Marked before the sign-in activity opens, because opening it pauses this screen.
        launchingExternal = true;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(Scopes.DRIVE_APPFOLDER))
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signing out first makes the sign-in intent ask for an account again.
        googleSignInClient.signOut();

        // The result arrives in onActivityResult under request code 202.
        startActivityForResult(googleSignInClient.getSignInIntent(), 202);
    }


    private void startConnect() {
        launchingExternal = true;
        launchSignIn();
        // Shown while sign-in runs. It is hidden in onActivityResult (success or not) or by the sign-in
        // callbacks.
        showProgress(getString(R.string.message_connecting));
    }

    /**
     * Same sign-in options as switchAccount, but with no sign-out first, so sign-in runs for the
     * current account.
     */
    private void launchSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(
                        Scopes.DRIVE_APPFOLDER))
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this,
                                                                       gso);
        Intent intent = googleSignInClient.getSignInIntent();
        startActivityForResult(intent,
                               202);
    }

    private void confirmDisconnect() {
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogDark);
        }
        builder.setMessage(getString(R.string.prompt_disconnect));
        builder.setPositiveButton(getString(R.string.button_disconnect),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          // After signing out, both labels are refreshed so the
                                          // button returns to connect and the backup time follows
                                          // the manager's state.
                                          driveSyncManager.signOut();
                                          updateAccountLabel();
                                          updateLastBackupLabel();
                                      }
                                  });
        builder.setNegativeButton(getString(R.string.button_cancel),
                                  null);
        builder.show();

    }

    private void startBackup() {
        showProgress(getString(R.string.message_backing_up));
        // The progress dialog stays up until onBackupDone or onBackupFailed hides it.
        driveSyncManager.startAction(1);
    }

    private void chooseRestoreMode() {
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogDark);
        }
        // Choosing item 0 of the merge_replace array leads to confirmMerge, and item 1 to
        // confirmReplace; each one asks again before restoring.
        builder.setItems(getResources().getStringArray(R.array.merge_replace),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog,
                                                 int which) {
                                 switch (which) {
                                     case 0:
                                         confirmMerge();
                                         break;
                                     case 1:
                                         confirmReplace();
                                         break;
                                     default:
                                         break;
                                 }
                             }
                         });
        builder.show();
    }

    private void confirmMerge() {
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogDark);
        }
        builder.setMessage(getString(R.string.prompt_merge));
        builder.setPositiveButton(getString(R.string.button_restore),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          showProgress(getString(R.string.message_restoring_backup));
                                          // Merge and replace call startActionWithMode with the
                                          // same first argument and differ only in the second (0
                                          // here, 1 for replace).
                                          driveSyncManager.startActionWithMode(2,
                                                                               0);
                                      }
                                  });
        builder.setNegativeButton(getString(R.string.button_cancel),
                                  null);
        builder.show();

    }

    private void confirmReplace(){
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(this,
                                              R.style.AlertDialogDark);
        }
        builder.setMessage(getString(R.string.prompt_replace));
        builder.setPositiveButton(getString(R.string.button_restore),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          showProgress(getString(R.string.message_restoring_backup));
                                          driveSyncManager.startActionWithMode(2,
                                                                               1);
                                      }
                                  });
        builder.setNegativeButton(getString(R.string.button_cancel),
                                  null);
        builder.show();
    }


    private boolean hasStoragePermission() {
        // The storage permission must be granted before continueSync goes on to any account or
        // Drive step.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // The system permission dialog pauses this screen, so the pause is marked as deliberate.
        launchingExternal = true;
        ActivityCompat.requestPermissions(this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              501);
    }

    @Override
    public void onBackupDone() {
        a.a.a.b.c(this, getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
        // The current timestamp is saved before the label is refreshed, so the label shows the new
        // backup.
        driveSyncManager.saveLastBackupTime(AppUtils.getCurrentTimestamp());
        hideProgress();
        updateLastBackupLabel();
    }

    @Override
    public void onSignInSuccess() {
        hideProgress();
        updateAccountLabel();
        // Resumes the flow, so a backup or restore that was waiting on sign-in now runs.
        continueSync();
    }

    @Override
    public void onSignInFailed() {
        hideProgress();
        a.a.a.b.a(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onBackupFailed() {
        a.a.a.b.a(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show();
        hideProgress();
    }

    @Override
    public void onRestoreFailed() {

        a.a.a.b.a(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show();
        hideProgress();
    }

    @Override
    public void onRestoreComplete() {

        hideProgress();
        a.a.a.b.c(this,
                          getString(R.string.download_success),
                          Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 202:
                if (resultCode == RESULT_OK && data != null) {
                    // The dialog shown by startConnect is hidden in both branches before the
                    // result is handled or an error is shown.
                    hideProgress();
                    driveSyncManager.handleSignInResult(data);
                } else {
                    hideProgress();
                    a.a.a.b.a(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 203:
                if (resultCode == RESULT_OK) {
                    // An OK result for request code 203 starts the connection again.
                    startConnect();
                }
                break;
            case 201:
                if (resultCode == RESULT_OK) {
                    // An OK result for request code 201 reads the chosen account name from the
                    // result intent, then connects.
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    startConnect();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving by back must not set the lock flag during the pause that follows.
        launchingExternal = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView; its return value picks
        // the dialog styles.
        themeMode = LApplication.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync);

        ThemeHelper.applyTheme(this);

        LApplication.setupToolbar(this,
                                                         true);
        // Falls back to theme 9 when no "theme_id" is stored.
        int themeId = LApplication.getInt("theme_id",
                                                                 9);
        themeAccentColor = ThemeOption.THEMES.get(themeId).primaryColor;

        getSupportActionBar().setTitle(getString(R.string.pref_title_cloud_backup));

        driveSyncManager = new DriveSyncManager(this,
                                                this);
        entryStore = new DiaryDatabase(this,
                                                            null);

        connectionIcon = findViewById(R.id.iv_sync_connection);
        backupIcon = findViewById(R.id.iv_sync_backup);
        restoreIcon = findViewById(R.id.iv_sync_restore);

        connectionButton = findViewById(R.id.btn_connection);
        backupButton = findViewById(R.id.btn_backup);
        restoreButton = findViewById(R.id.btn_restore);

        connectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button disconnects when an account is stored and otherwise starts the
                // connect flow.
                if (!driveSyncManager.getAccountName().equals("")) {
                    confirmDisconnect();
                } else {
                    pendingAction = 302;
                    continueSync();
                }
            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A backup starts only when the database has at least one entry; otherwise a
                // message is shown and nothing else happens.
                if (entryStore.getEntryCount() > 0) {
                    pendingAction = 303;
                    continueSync();
                } else {
                    a.a.a.b.a(ActivityCloudSync.this, getString(R.string.no_item_to_backup), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingAction = 304;
                continueSync();
            }
        });

        accountLabel = findViewById(R.id.tv_account);
        lastBackupLabel = findViewById(R.id.tv_last_backup);

        // Runs after every view is looked up, because it tints and fills them all.
        refreshViews();

        ThemeHelper.applyWindowTheme(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                launchingExternal = true;
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Any pause not marked as deliberate arms the lock for the next resume. A mark covers one
        // pause.
        if (!launchingExternal) {
            LApplication.putBoolean("show_lock", true);
        }
        // The mark is cleared after the check, so it covers only this one pause.
        launchingExternal = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 501) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueSync();
            } else {

                a.a.a.b.d(this,
                                  getString(R.string.unable_to_proceed),
                                  Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        new Logger(TAG);

        // The unlock screen opens only when a pause armed "show_lock" and a lock is configured
        // ("lock_set").
        if (LApplication.getBoolean("show_lock",
                                                      false) && LApplication.getBoolean("lock_set",
                                                                                                     false)) {
            Intent intent = new Intent(this,
                                       ActivityUnlock.class);
            startActivity(intent);
        }
    }


}
