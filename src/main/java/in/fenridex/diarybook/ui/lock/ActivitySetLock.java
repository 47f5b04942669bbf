/*
 * Lets the user create an app lock of the type named by the "lock_type" extra (1 pattern, the
 * default; 2 PIN; 3 password), followed by a backup PIN. For a PIN or password the save button
 * runs validateInput; for a pattern, PatternCallback takes two drawings that must match. Either
 * path ends in showPinDialog, whose save button checks the backup PIN and, if it passes, writes
 * the lock settings and closes the screen. allowExit guards onPause: any pause before it is set
 * raises "show_lock" and finishes the activity, discarding what was entered.
 */
package in.fenridex.diarybook.ui.lock;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import a.a.a.b;

import com.amnix.materiallockview.MaterialLockView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;
import in.fenridex.diarybook.util.ThemeOption;

import java.util.List;

public class ActivitySetLock extends AppCompatActivity {

    private Logger logger;
    private static final String TAG = ActivitySetLock.class.getSimpleName();
    private InputMethodManager inputMethodManager;

    /**
     * Stored as "lock_type" once the lock is saved.
     */
    private int lockType;

    private EditText passwordField;
    private EditText repeatField;
    private TextView resetPatternView;
    private TextView titleView;
    private TextView errorView;

    private Button saveButton;

    /**
     * Theme value from LApplication.applyTheme: 2 selects the dark pattern view, and 1 selects the
     * light dialog style.
     */
    private int themeMode;

    private MaterialLockView patternView;
    /**
     * True while the first drawing is expected. It becomes false after a valid first drawing and
     * stays so until showNewPatternPrompt sets it back.
     */
    private boolean firstPatternPhase;
    /**
     * The first drawing's simplePattern. It is compared with the second drawing and becomes the
     * pass code on success.
     */
    private String firstPattern;

    /**
     * Set only when leaving on purpose (saved lock, up or back), so onPause neither raises
     * show_lock nor finishes the screen itself.
     */
    private boolean allowExit;

    /**
     * Its checked state is saved as "hide_path" together with the lock.
     */
    private CheckBox hidePathBox;

    class PatternCallback extends MaterialLockView.OnPatternListener {

        @Override
        public void a() {
            // Hides any earlier error message, then defers to the base class.
            errorView.setVisibility(View.GONE);
            super.a();
        }

        @Override
        public void b() {
            super.b();
        }

        @Override
        public void a(List<MaterialLockView.Cell> pattern, String simplePattern) {
            super.a(pattern, simplePattern);
        }

        @Override
        public void b(List<MaterialLockView.Cell> pattern, String simplePattern) {
            super.b(pattern, simplePattern);
            // Every drawing is first shown as correct; the branches below switch to Wrong when it
            // is rejected.
            patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
            // The pattern is drawn twice: first to enter it, then to confirm it
            if (firstPatternPhase) {
                // A simplePattern shorter than 3 characters is rejected and the first phase stays
                // active. For example, a 2-character string shows pattern_length_not_enough.
                if (simplePattern.length() >= 3) {
                    titleView.setText(getString(R.string.message_repeat_pattern));
                    firstPatternPhase = false;
                    firstPattern = simplePattern;
                    resetPatternView.setVisibility(View.VISIBLE);

                } else {
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.pattern_length_not_enough));
                }

            } else {
                if (simplePattern.equals(firstPattern)) {
                    // A matching second drawing moves on to the backup PIN, passing the pattern
                    // string as the pass code.
                    showPinDialog(firstPattern);

                } else {
                    // On a mismatch the confirmation phase stays, so the user can draw again or
                    // tap reset to start over.
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.pattern_not_matched));
                }
            }

            // Half a second after every drawing, accepted or not, patternView.a() runs on this
            // thread's looper.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            patternView.a();
                        }
                    }, 500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        themeMode = LApplication.applyTheme(ActivitySetLock.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock);
        ThemeHelper.applyTheme(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.title_set_lock));

        Intent intent = getIntent();
        lockType = intent.getIntExtra("lock_type", 1);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        titleView = (TextView) findViewById(R.id.tv_lock_title);
        resetPatternView = (TextView) findViewById(R.id.tv_reset_pattern);

        errorView = (TextView) findViewById(R.id.tv_error_message);

        saveButton = (Button) findViewById(R.id.btn_save_lock);
        // The save button takes the current theme's primary color.
        saveButton.setBackgroundColor(ThemeOption.THEMES.get(LApplication.getThemeIndex()).primaryColor);

        hidePathBox = (CheckBox) findViewById(R.id.cb_hide_path);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });

        // Reset starts the pattern over from the first drawing.
        resetPatternView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewPatternPrompt();
            }
        });

        // Only the controls for the chosen type become visible; passwordField and repeatField stay
        // null for a pattern.
        switch (lockType) {

            // PIN
            case 2:
                titleView.setText(getString(R.string.message_new_pin));
                passwordField = (EditText) findViewById(R.id.et_pin);
                repeatField = (EditText) findViewById(R.id.et_pin_repeat);
                passwordField.setVisibility(View.VISIBLE);
                repeatField.setVisibility(View.VISIBLE);
                break;

            // password
            case 3:
                titleView.setText(getString(R.string.message_new_password));
                passwordField = (EditText) findViewById(R.id.et_password);
                repeatField = (EditText) findViewById(R.id.et_password_repeat);
                passwordField.setVisibility(View.VISIBLE);
                repeatField.setVisibility(View.VISIBLE);
                break;

            // pattern
            case 1:
                titleView.setText(getString(R.string.message_new_pattern));

                // A pattern needs no save button, because the matching second drawing opens the
                // dialog directly.
                saveButton.setVisibility(View.GONE);
                firstPatternPhase = true;
                patternView = (MaterialLockView) findViewById(
                        (( 2 == themeMode ) ? R.id.pattern_dark : R.id.pattern_light) );
                patternView.setVisibility(View.VISIBLE);
                hidePathBox.setVisibility(View.VISIBLE);
                patternView.setOnPatternListener(new PatternCallback());
                patternView.setTactileFeedbackEnabled(false);
        }

        ThemeHelper.applyWindowTheme(this);
    }

    /**
     * Checks the PIN or password pair in order (empty, shorter than 4, mismatch), so only the
     * first failing rule is reported. For example, "abc"/"abc" gives 2 and "abcd"/"abce" gives 3.
     */
    private void validateInput() {

        // Only reached for a PIN or password, since the save button is hidden for patterns, when
        // these fields are null.
        String password = passwordField.getText().toString();
        String passwordRepeat = repeatField.getText().toString();

        // 0: valid, 1: empty, 2: too short, 3: not matching
        int errorCode = 0;
        if (3 == lockType || 2 == lockType) {
            if (password.equals("") || passwordRepeat.equals("")) {
                errorCode = 1;
            } else if (password.length() < 4 || passwordRepeat.length() < 4) {
                errorCode = 2;
            } else if (!password.equals(passwordRepeat)) {
                errorCode = 3;
            }
        }

        if (errorCode != 0) {
            // Both fields are cleared on any error so the user types the pair again.
            passwordField.setText("");
            repeatField.setText("");

            if (3 == lockType) {

                if (errorCode == 1) {
                    b.a(this, getString(R.string.message_password_cant_be_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (errorCode == 2) {
                    b.a(this, getString(R.string.message_password_min_length), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (errorCode == 3) {
                    b.a(this, getString(R.string.message_password_dont_match), Toast.LENGTH_SHORT).show();
                    return;
                }

            } else if (2 == lockType) {

                if (errorCode == 1) {
                    b.a(this, getString(R.string.message_pin_cant_be_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (errorCode == 2) {
                    b.a(this, getString(R.string.message_pin_min_length), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (errorCode == 3) {
                    b.a(this, getString(R.string.message_pin_dont_match), Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        }

        // Reached only when errorCode stayed 0.
        showPinDialog( password );
    }

    /**
     * Acts only for patterns; for a PIN or password the screen is left as it is, which
     * showPinDialog relies on.
     */
    private void showNewPatternPrompt() {
        if (1 == lockType) {
            titleView.setText(getString(R.string.message_new_pattern));
            firstPatternPhase = true;
            resetPatternView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }
    }

    private void showPinDialog( String password ) {

        // Resets the pattern screen to its first drawing, so after a cancelled dialog the pattern
        // must be drawn twice again.
        showNewPatternPrompt();

        final View dialogView = LayoutInflater.from( ActivitySetLock.this ).inflate(R.layout.dialog_set_pin, null);

        AlertDialog.Builder builder;

        if( 1 == themeMode )
            builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
        else
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);

        builder.setTitle(getString(R.string.title_backup_pin));
        builder.setView(dialogView);
        // Placeholder that gives the dialog a positive button. getButton returns that button only
        // after show(), which is why the real handler is attached later.
        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        // Cancel only closes the dialog; nothing is saved and this screen stays open.
        builder.setNegativeButton(getString(R.string.button_cancel), null);

        final AlertDialog dialog = builder.create();

        //noinspection ConstantConditions
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        final EditText newPinField = (EditText) dialogView.findViewById(R.id.et_new_pin);
        final EditText repeatPinField = (EditText) dialogView.findViewById(R.id.et_repeat_pin);

        // Replaces the default handler so the dialog stays open on invalid input
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String newPin = newPinField.getText().toString();
                String repeatPin = repeatPinField.getText().toString();

                // Same order as validateInput: empty, under 4 characters, mismatch. repeatPin
                // needs no length check of its own because it must equal newPin.
                if( ( newPin.equals("") ) || ( repeatPin.equals("") ) ) {
                    b.a( ActivitySetLock.this, getString(R.string.message_pin_cant_be_empty), Toast.LENGTH_SHORT).show();

                } else if( newPin.length() < 4 )
                    b.a( ActivitySetLock.this, getString(R.string.message_pin_min_length), Toast.LENGTH_SHORT ).show();

                else if ( !newPin.equals( repeatPin ) )
                    b.a( ActivitySetLock.this, getString(R.string.message_pin_dont_match), Toast.LENGTH_SHORT ).show();

                else {
                    b.c(ActivitySetLock.this, getString(R.string.message_lock_set), Toast.LENGTH_SHORT).show();
                    // lock_set turns the lock on, and show_lock false stops the next resume from
                    // asking to unlock right away.
                    LApplication.putBoolean("lock_set", true);
                    LApplication.putBoolean("show_lock", false);
                    LApplication.putInt("lock_type", lockType);
                    LApplication.putBoolean("hide_path", hidePathBox.isChecked() );
                    // password is the PIN, password or pattern string from the first step.
                    LApplication.putString("pass_code", password );

                    LApplication.putString("backup_pin_code", newPin);

                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences( ActivitySetLock.this );
                    // Also turns on "use_finger_print", written directly to the default
                    // SharedPreferences.
                    pm.edit().putBoolean("use_finger_print", true).apply();

                    // Set before dismiss and finish so the following onPause neither sets
                    // show_lock nor calls finish again.
                    allowExit = true;
                    inputMethodManager.hideSoftInputFromWindow( newPinField.getWindowToken(), 0);
                    dialog.dismiss();
                    ActivitySetLock.this.finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // passwordField is null for patterns, so the keyboard is hidden only for a PIN or
        // password.
        if (passwordField != null) {
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        // Leaving without saving: close the screen and require the lock on return
        if (!allowExit) {
            LApplication.putBoolean("show_lock", true);
            // Leaving in the middle of setup, for example to another app, closes this screen and
            // discards what was entered.
            finish();
        }

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        logger = new Logger(TAG);

        if (passwordField != null) {
            // Forces the keyboard open for PIN and password entry on every resume.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == android.R.id.home) {
            // Up counts as leaving on purpose, so onPause does not raise show_lock.
            allowExit = true;
            finish();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        allowExit = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
