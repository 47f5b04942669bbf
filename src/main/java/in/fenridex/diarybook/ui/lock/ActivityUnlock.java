/*
 * Shows the lock screen that stands in front of the diary and opens it only for the right
 * credential. The stored lock type picks a pattern grid (1), a PIN field (2) or a password field
 * (3); on API 23 and later a fingerprint scan tied to an Android Keystore AES key may run
 * alongside. Every successful path ends in unlock() or unlockFromBack(), which write flags through
 * LApplication and finish the activity, and a dialog accepts the backup PIN as a fallback.
 * onCreate reads the stored codes once, onResume rebuilds the input view, fingerprint session and
 * text watcher on every return, and onPause cancels the scan and records a pause if the screen was
 * not unlocked.
 */
package in.fenridex.diarybook.ui.lock;

import a.a.a.b;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amnix.materiallockview.MaterialLockView;

import in.fenridex.dairybook.R;

import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;

import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ActivityUnlock extends AppCompatActivity
{

    private Logger logger;
    private static final String TAG = ActivityUnlock.class.getSimpleName();
    /**
     * Lock kind read from "lock_type" (default 1): 1 is pattern, 2 is PIN, 3 is password; the same
     * numbering is sent by LockOptionsFragment when a lock is chosen.
     */
    private int lockType;
    /**
     * Stored code that both the pattern string and the typed PIN or password are compared against
     * with plain string equality.
     */
    private String passCode;
    private EditText pinField;
    private TextView fingerprintErrorView;
    private TextView forgotView;
    private TextView titleView;
    /**
     * Set before finish() in both unlock paths so that the onPause which follows does not mark the
     * screen as paused; onResume resets it to false.
     */
    private boolean unlocked;
    private MaterialLockView patternView;
    private InputMethodManager inputMethodManager;
    /**
     * Taken from the intent extra and cleared in onPause, so after any pause the back key sends
     * the task to the background instead of unlocking.
     */
    private boolean comingFromSettings;
    /**
     * Value returned by LApplication.applyTheme; 1 selects the light dialog style and 2 selects
     * the dark pattern view.
     */
    private int themeMode;
    private KeyStore keyStore;
    private Cipher cipher;
    private ImageView fingerprintIcon;
    /**
     * A fresh signal is made on each resume where a scan can start; onPause cancels it so the
     * sensor session does not outlive the visible screen.
     */
    private CancellationSignal cancelSignal;
    private String backupPin;
    /**
     * Set only when a fingerprint scan actually starts and never cleared in this class; it stops
     * onResume from forcing the soft keyboard open.
     */
    private boolean fingerprintEnabled;
    /**
     * Kept as a field so the watcher added on the previous resume can be removed before a new one
     * is attached.
     */
    private TextWatcher pinWatcher;


    /**
     * Asks for the backup PIN in a modal dialog and calls unlock() only when the entry equals
     * backupPin exactly; a wrong entry leaves the dialog open.
     */
    private void showForgotDialog(){
        // clear pin fields if any
        if (null != pinField)
            pinField.setText("");

        LayoutInflater inflater = LayoutInflater.from(this);
        View forgotDialog = inflater.inflate(R.layout.dialog_forgot_pass_code, null);
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(ActivityUnlock.this, R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(ActivityUnlock.this, R.style.AlertDialogDark);
        }

        builder.setTitle(getString(R.string.title_dialog_forgot_pass_code));
        builder.setView(forgotDialog);
        builder.setPositiveButton(getString(R.string.button_unlock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Replaced below by a click listener that decides itself when to dismiss
            }
        });
        // This local field belongs to the dialog layout and shadows the activity's pinField inside
        // the listeners below.
        final EditText pinField = (EditText) forgotDialog.findViewById(R.id.et_pin_dialog);
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
            }
        });

        final AlertDialog pinRecoveryDialog = builder.create();

        // The keyboard is requested as always visible so the user can type the backup PIN straight
        // away.
        pinRecoveryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        pinRecoveryDialog.show();
        pinRecoveryDialog.setCanceledOnTouchOutside(false);
        // AlertDialog.getButton returns a button only after show(), so the real listener is set
        // here; a View listener does not auto-dismiss, which keeps the dialog up after a wrong
        // PIN.
        pinRecoveryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinGiven = pinField.getText().toString();
                if (!pinGiven.equals(backupPin)) {
                    b.a(ActivityUnlock.this, getString(R.string.message_wrong_pin), android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
                    pinRecoveryDialog.dismiss();
                    unlock();
                }
            }
        });
    }

    /**
     * Common success path for pattern, PIN, password, backup PIN and fingerprint: it clears
     * "show_lock", sets "just_unlocked" and closes the screen.
     */
    private void unlock()
    {
        unlocked = true;
        LApplication.putBoolean("show_lock", false);
        LApplication.putBoolean("just_unlocked", true);
        finish();
        // No animation
        overridePendingTransition(0, 0);
    }

    //Function to handle back press during unlock/lock screen if user tries to enter diary from settings menu

    private void unlockFromBack()
    {
        // Same as unlock() but also sets "unlock_back_pressed" and keeps the default exit
        // animation; it is used for back and Up when the screen was opened from settings.
        LApplication.putBoolean("unlock_back_pressed",true);
        LApplication.putBoolean("show_lock", false);
        LApplication.putBoolean("just_unlocked", true);
        unlocked = true;
        finish();
    }

    /**
     * Pattern callbacks; only the two-argument b compares the drawn pattern string with passCode,
     * and a() also clears the title message.
     */
    class PatternListener extends MaterialLockView.OnPatternListener {
        @Override
        public void a() {
            titleView.setText("");
            super.a();
        }

        @Override
        public void a(List<MaterialLockView.Cell> cells, String pattern) {
            super.a(cells, pattern);
        }

        @Override
        public void b() {
            super.b();
        }

        @Override
        public void b(List<MaterialLockView.Cell> cells, String pattern) {
            super.b(cells, pattern);

            // A match shows the Correct mode and unlocks; any other string, including a partial
            // pattern, shows the wrong-pattern message and the Wrong mode.
            if( pattern.equals(passCode) ) {
                patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                unlock();
            }
            else {
                titleView.setText(getString(R.string.message_wrong_pattern));
                patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
            }

            // Scheduled on both outcomes, 500 ms after the display mode is set, so the result
            // stays on screen briefly before the view is called again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    patternView.a();
                }
            }, 500);
        }
    }

    /**
     * Creates the AES key under alias "DiaryBook" for CBC with PKCS7 padding and user
     * authentication required, so the key only becomes usable through a successful fingerprint;
     * failures are printed and ignored.
     */
    protected void createKey()
    {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keygen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            // An AndroidKeyStore instance has to be loaded before use; the null argument means no
            // external stream or password.
            keyStore.load(null);
            keygen.init(new
                    KeyGenParameterSpec.Builder("DiaryBook",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keygen.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds "AES/CBC/PKCS7Padding" and initialises it for encryption with the "DiaryBook" key;
     * any exception, including keyStore still being null after a failed createKey(), yields false
     * and onResume then skips fingerprint.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("DiaryBook",null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
       // Opened from settings, back simply unlocks; otherwise the whole task goes to the
       // background, leaving this screen on top of it.
       if (this.comingFromSettings){
           unlockFromBack();
       } else {
           moveTaskToBack(true);
       }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        this.themeMode = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        try {
            Intent callingIntent = getIntent();
            // A missing extra gives false; the catch also covers any failure while reading the
            // intent.
            comingFromSettings = callingIntent.getBooleanExtra("coming_from_settings", false);
        }
        catch (Exception e) {
            comingFromSettings = false;
        }

        LApplication.setupToolbar(this, comingFromSettings);

        getSupportActionBar().setTitle(getString(R.string.app_name));

        lockType = LApplication.getInt("lock_type", 1);

        titleView = (TextView) findViewById(R.id.tv_lock_title);
        fingerprintIcon = (ImageView) findViewById(R.id.iv_fingerprint);
        fingerprintErrorView = (TextView)findViewById(R.id.tv_fingerprint_error);
        // Both codes are read only here, so they reflect the stored values at the time the
        // activity was created.
        passCode = LApplication.getString("pass_code", "");
        backupPin = LApplication.getString("backup_pin_code", "");


        inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        ThemeHelper.applyWindowTheme(this);

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        switch( id )
        {
            case android.R.id.home:
            {
                // The toolbar Up arrow behaves like back from settings and unlocks the diary.
                unlockFromBack();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        comingFromSettings = false;
        // A pause is recorded only while still locked; onResume uses the flag to remove the Up
        // arrow.
        if( !unlocked ) {
            LApplication.putBoolean("lock_screen_paused", true);
        }
        if( null != pinField )
        {
            // The keyboard is only shown for PIN and password, so only those lock types need it
            // hidden.
            if( 1 != lockType )
                inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
        }
        titleView.setText("");
        // Cancelling makes the fingerprint callback report FINGERPRINT_ERROR_CANCELED, which that
        // callback ignores, so no error text appears when leaving.
        if(cancelSignal!=null){
            if(!cancelSignal.isCanceled())
                cancelSignal.cancel();
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // After the locked screen has been paused the Up arrow is removed, and since
        // comingFromSettings is already false, the screen can then be passed only with the
        // credential.
        if( LApplication.getBoolean("lock_screen_paused", false) ){
            LApplication.putBoolean("lock_screen_paused", false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }

        if(android.os.Build.VERSION.SDK_INT >= 23){
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null){
                try {
                    // Fingerprint starts only when hardware exists, the permission is granted, at
                    // least one finger is enrolled and the keyguard is secure; each failing check
                    // silently leaves the normal lock input alone.
                    if (!fingerprintManager.isHardwareDetected()) {
                        // Device doesn't support fingerprint authentication

                    } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        // User hasn't granted permission to use fingerprint

                    } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                        // User hasn't enrolled any fingerprints to authenticate with

                    } else if (!keyguardManager.isKeyguardSecure()) {
                        // Lock screen screen has not been set-up in the phone settings
                    } else {
                        // Everything is ready for fingerprint authentication
                        createKey();
                        if (initCipher()){

                            // Wrapping the cipher ties the scan to the key that requires user
                            // authentication.
                            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);


                            final FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

                                }

                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    // Cancellation comes from onPause and is not an error for the
                                    // user; lockout codes get a fixed message, and every other
                                    // code shows the system text.
                                    if(errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                        fingerprintErrorView.setText(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                                                || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT
                                                ? getString(R.string.fingerprint_too_many_attempts) : errString);
                                        fingerprintErrorView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed(){
                                    // One unrecognised finger only shows a message; the scan keeps
                                    // listening for another try.
                                    fingerprintErrorView.setText(getString(R.string.fingerprint_not_recognised));
                                    fingerprintErrorView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                    fingerprintErrorView.setVisibility(View.INVISIBLE);
                                    unlock();

                                }

                            };

                            if(android.os.Build.VERSION.SDK_INT >= 23){
                                cancelSignal = new CancellationSignal();
                                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                // The user's switch is stored under "use_finger_print" in default
                                // shared preferences and defaults to on; LockOptionsFragment
                                // writes the same key.
                                if (prefs.getBoolean("use_finger_print",true)){
                                    // Flags 0 and a null handler deliver the callbacks on the main
                                    // thread, where they touch the views directly.
                                    fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, authenticationCallback, null);
                                    // Only a started fingerprint scan keeps the keyboard hidden.
                                    fingerprintEnabled = true;
                                    fingerprintIcon.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    }
                }catch (Exception e) {
                }
            }

        }

        unlocked = false;
        logger = new Logger(TAG);

        // Views are looked up again on every resume; the pattern case uses tv_forgot_light, the
        // PIN and password cases share tv_forgot_wrapper.
        switch( lockType )
        {
            case 1: {
                titleView.setText("");
                // Theme mode 2 uses the dark pattern view; any other value uses the light one.
                if (2 == this.themeMode)
                     patternView = (MaterialLockView)findViewById(R.id.pattern_dark);
                else
                     patternView = (MaterialLockView)findViewById(R.id.pattern_light);

                patternView.setVisibility(View.VISIBLE);
                forgotView = (TextView)findViewById(R.id.tv_forgot_light);

                if( LApplication.getBoolean("hide_path", false) )
                {
                    patternView.a(true);
                }
                forgotView.setText(getText(R.string.forgot_pattern));
                patternView.setOnPatternListener(new ActivityUnlock.PatternListener());
                patternView.setTactileFeedbackEnabled( false );
            } break;

            case 2: {
                titleView.setText(getString(R.string.message_enter_pin));
                pinField = (EditText) findViewById(R.id.et_pin);
                pinField.setVisibility(View.VISIBLE);
                forgotView = (TextView)findViewById(R.id.tv_forgot_wrapper);
                forgotView.setText(getText(R.string.forgot_pin));
            } break;

            case 3: {
                titleView.setText(getString(R.string.message_enter_password));
                pinField = (EditText)findViewById(R.id.et_password);

                pinField.setVisibility(View.VISIBLE);
                forgotView = (TextView)findViewById(R.id.tv_forgot_wrapper);
                forgotView.setText(getText(R.string.forgot_password));
            } break;
        }
        forgotView.setVisibility(View.VISIBLE);
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotDialog();
            }
        });

        // PIN and password unlock on every text change with no submit step: with passCode "1234",
        // typing "1", "12" and "123" does nothing, and "1234" unlocks at once.
        if( 1 != lockType) {
            // One watcher for the field, however often the screen resumes.
            pinField.removeTextChangedListener(pinWatcher);
            pinField.addTextChangedListener(pinWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().equals(passCode))
                        unlock();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        // The keyboard is forced open only for PIN or password without a running fingerprint scan;
        // a pattern lock also gets the hidden keyboard state.
        if( null != pinField && 1 != lockType && !fingerprintEnabled)
        {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else {
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        }
    }

}
