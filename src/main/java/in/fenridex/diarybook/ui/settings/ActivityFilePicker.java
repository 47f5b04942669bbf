/*
 * Lets the user pick a database backup file and import it into the diary, either merged into or
 * replacing the current entries. onCreate opens the file picker. onActivityResult takes the chosen
 * path and offers a merge or replace choice. confirmMerge or confirmReplace asks for confirmation
 * and starts a DatabaseRestoreTask, and onImportFinished leaves the screen when that task reports
 * back. Each exit path, and the picker launch itself, sets the exiting flag so the pause that
 * follows does not raise show_lock, while any other pause does.
 */
package in.fenridex.diarybook.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nbsp.materialfilepicker.MaterialFilePicker;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.task.DatabaseRestoreTask;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;


import java.io.File;

public class ActivityFilePicker extends AppCompatActivity
        implements DatabaseRestoreTask.DatabaseTaskListener {

    private static final String TAG = ActivityFilePicker.class.getSimpleName();
    /**
     * Set just before a deliberate leave or hand-off to another screen; onPause reads it and then
     * clears it.
     */
    private boolean exiting;

    private Logger logger;
    /**
     * Becomes true once a merge or replace item is tapped, so the dismiss listener can tell a
     * choice from a cancel; it is reset on every dismiss.
     */
    private boolean importChosen;
    /**
     * Holds the value returned by LApplication.applyTheme in onCreate.
     */
    public int theme;

    /**
     * show_lock is raised only when the screen is paused without the exiting flag set, so the lock
     * appears on return. The flag covers one pause.
     */
    @Override
    protected void onPause() {
        if(!exiting) {
            LApplication.putBoolean("show_lock", true);
        }
        exiting = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        exiting = true;
        super.onBackPressed();
    }

    // Imports the database file, replacing the diary's entries
    private void confirmReplace(final String filePath) {
        AlertDialog.Builder builder;
        // The light_dark setting picks the dialog style: 1, which is also the default when unset,
        // gives the light style, and any other value gives the dark one.
        if(LApplication.getInt("light_dark", 1) == 1)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
        else
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);

        // The dialog can't be cancelled, so only one of the two buttons can close it.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.message_import_db_replace));


        builder.setPositiveButton(getString(R.string.button_confirm_import),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The third argument is 1 for replace, where confirmMerge passes 0. This
                        // activity is the listener, so onImportFinished runs when the task reports
                        // back.
                        new DatabaseRestoreTask(ActivityFilePicker.this,
                                        ActivityFilePicker.this,
                                        filePath, 1, 0)
                                        .execute();
                    }
                });

        builder.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves through onBackPressed, which sets exiting so the pause
                        // adds no lock.
                        onBackPressed();
                    }
                });

        builder.show();
    }

    /**
     * Builds the same dialog as confirmReplace but with the merge message; the task gets 0 instead
     * of 1 as its third argument.
     */
    private void confirmMerge(final String filePath) {
        AlertDialog.Builder builder;
        if(LApplication.getInt("light_dark", 1) == 1)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
        else
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);

        builder.setCancelable(false);
        builder.setMessage(getString(R.string.message_import_db_merge));


        builder.setPositiveButton(getString(R.string.button_confirm_import),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DatabaseRestoreTask(ActivityFilePicker.this,
                                ActivityFilePicker.this,
                                filePath, 0, 0)
                                .execute();
                    }
                });

        builder.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityFilePicker.this.onBackPressed();
                    }
                });

        builder.show();
    }

    private void openFilePicker() {
        // The backup folder sits under the external storage root and is named by the backup_path
        // string; it is created when absent before its path is handed to the picker.
        File dir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.backup_path));
        if (!dir.exists()) dir.mkdirs();

        // Request code 106 must match the check in onActivityResult, or the picked file is never
        // handled.
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(106)
                .a(false)
                .withTitle("Select the database file")
                .a(dir.getPath())
                .start();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views are inflated
        // with it.
        theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.title_import_backup));

        logger = new Logger(TAG);
        // Set before the picker is launched, so the pause caused by the picker covering this
        // screen does not raise show_lock; onPause then clears it.
        exiting = true;

        openFilePicker();

        ThemeHelper.applyWindowTheme(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes directly, setting exiting first for the same lock reason
        // as back.
        if(item.getItemId() == android.R.id.home){
            exiting = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as backing out of the picker, closes this screen, which has
        // nothing else to show; an OK result with another request code does nothing.
        if (Activity.RESULT_OK == resultCode) {
            if (106 == requestCode) {
                // The path comes from the result_file_path extra. If it is missing, the result is
                // null, so the user sees an error toast and the screen closes.
                final String filePath = data.getStringExtra("result_file_path");
                if (filePath == null) {
                    Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    Log.d("Path: ", filePath);

                    AlertDialog.Builder builder;
                    if(LApplication.getInt("light_dark", 1) == 1)
                        builder = new AlertDialog.Builder(ActivityFilePicker.this, R.style.AlertDialogLight);
                    else
                        builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);

                    // The order of the merge_replace array must match the switch: index 0 merges
                    // and index 1 replaces.
                    builder.setItems(getResources().getStringArray(R.array.merge_replace), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //merge db
                                    importChosen = true;
                                    confirmMerge(filePath);
                                    break;

                                case 1: //overwrite db
                                    importChosen = true;
                                    confirmReplace(filePath);
                                    break;
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Tapping a list item runs the click listener before the dialog dismisses, so
                    // importChosen is already true here. A dismissal without a tap, such as the
                    // back key or a touch outside, leaves it false and closes the activity. The
                    // reset keeps a later dialog from inheriting the choice.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(!importChosen) {
                                onBackPressed();
                            }
                            importChosen = false;
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onImportFinished() {
        // Called by DatabaseRestoreTask through the listener interface; leaving through
        // onBackPressed keeps the lock from appearing.
        onBackPressed();
    }
}
