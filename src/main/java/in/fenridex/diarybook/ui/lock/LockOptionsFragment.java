/*
 * Offers the lock settings screen: choosing a pattern, PIN or password lock, removing the lock,
 * emailing the backup PIN and toggling fingerprint unlock. onCreate loads the preference XML and
 * routes five preference keys to onPreferenceClick, and onActivityCreated then removes categories
 * that do not apply. The lock choices open ActivitySetLock with lock_type 1, 2 or 3, the same
 * numbering ActivityUnlock reads. Lock state is kept in LApplication flags, while the fingerprint
 * switch lives in default SharedPreferences under "use_finger_print", the key ActivityUnlock
 * checks before starting a scan.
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
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.util.LApplication;

public class LockOptionsFragment extends PreferenceFragment
    implements Preference.OnPreferenceClickListener {

    /**
     * Set to true whenever a lock type is chosen or the lock is removed; this class never resets
     * it.
     */
    public boolean lockChanged;
    DiaryDatabase database;
    /**
     * Default shared preferences, assigned in onCreate, which runs before onActivityCreated reads
     * them.
     */
    private SharedPreferences prefs;

    /**
     * Applies the same four readiness checks as ActivityUnlock.onResume without creating a key;
     * API below 23, no FingerprintManager, any failed check or any exception gives false.
     */
    private boolean isFingerprintAvailable(){
        if(android.os.Build.VERSION.SDK_INT >= 23){
            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null){
                try {
                    if (fingerprintManager.isHardwareDetected()) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                if (keyguardManager.isKeyguardSecure()) {
                                    return true;
                                } else
                                    return false;
                            } else
                                return false;
                        } else
                            return false;
                    }else
                        return false;
                }catch (Exception e){
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceScreen prefScreen = getPreferenceScreen();

        // Remove the lock related options if no lock is set
        if( false == LApplication.getBoolean("lock_set", false) ){
            prefScreen.removePreference(findPreference("remove_lock_category"));
            prefScreen.removePreference(findPreference("more_options_category"));
            prefScreen.removePreference(findPreference("finger_print_category"));
        }else{
            // The fingerprint category stays only when the device is ready, and its checkbox
            // mirrors the stored switch with the same default of true that ActivityUnlock uses.
            if (isFingerprintAvailable()){
                try{
                    ((CheckBoxPreference)findPreference("use_finger_print")).setChecked(prefs.getBoolean("use_finger_print",true));
                }catch (Exception e){
                    //Do nothing
                }

            }else{
                prefScreen.removePreference(findPreference("finger_print_category"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        database = new DiaryDatabase(getActivity(), null);
        // The preference XML must be loaded before findPreference can return any of the keys
        // below.
        addPreferencesFromResource(R.xml.pref_lock_options);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Pattern Lock Click Event
        Preference button = findPreference("pattern_lock");
        // All five keys share this fragment as listener and are told apart by key in
        // onPreferenceClick.
        button.setOnPreferenceClickListener(this);

        //Pin Lock Click Event
        button = findPreference("pin_lock");
        button.setOnPreferenceClickListener(this);

        //Password Lock Click Event
        button = findPreference("password_lock");
        button.setOnPreferenceClickListener(this);

        //Remove lock Click Event
        button = findPreference("remove_lock");
        button.setOnPreferenceClickListener(this);

        //Backup pin click event
        button = findPreference("backup_pin");
        button.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // One intent serves the three lock-type cases; only the "lock_type" extra differs.
        final Intent intent = new Intent(getActivity(), ActivitySetLock.class);
        AlertDialog.Builder builder;
        final Context activity= getActivity();
        switch( preference.getKey() )
        {
            case "pin_lock": {
                //Pin lock clicked
                intent.putExtra("lock_type", 2);
                lockChanged = true;
                startActivity(intent);
                return true;
            }

            case "pattern_lock": {
                //Pattern lock Clicked
                intent.putExtra("lock_type", 1);
                lockChanged = true;
                startActivity(intent);
                return true;
            }
            case "password_lock":{
                //Password lock Clicked
                intent.putExtra("lock_type", 3);
                lockChanged = true;
                startActivity(intent);
                return true;
            }

            case "remove_lock": {
                //Remove Lock clicked
                if (1 == LApplication.getThemeMode()) {
                     builder = new AlertDialog.Builder(activity, R.style.AlertDialogLight);
                } else {
                    builder = new AlertDialog.Builder(activity, R.style.AlertDialogDark);
                }

                builder.setMessage(activity.getString(R.string.message_remove_lock));
                builder.setPositiveButton(activity.getString(R.string.button_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal clears "lock_set", "show_lock" and "hide_path", turns the
                        // fingerprint switch back on for any later lock, and closes the hosting
                        // activity.
                        LApplication.putBoolean("lock_set", false);
                        LApplication.putBoolean("show_lock", false);
                        LApplication.putBoolean("hide_path", false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("use_finger_print",true);
                        editor.apply();
                        lockChanged = true;
                        b.c(getActivity(), getString(R.string.message_lock_removed), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.button_cancel), null);
                builder.show();
                return true;
            }
            case "backup_pin": {
                //Back up pin clicked
                //check if dark or lite theme;
                if (1 == LApplication.getThemeMode()) {
                    builder = new AlertDialog.Builder(activity, R.style.AlertDialogLight);
                } else {
                    builder = new AlertDialog.Builder(activity, R.style.AlertDialogDark);
                }
                //ask user if he wants to send his pin via email
                builder.setMessage(activity.getString(R.string.message_send_backup_pin));
                builder.setPositiveButton(activity.getString(R.string.button_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The backup PIN is read at send time, so the mail carries the value
                        // stored at that moment.
                        String message = "Your backup pin for Personal Dairy is " + LApplication.getString("backup_pin_code", "") + "\nPlease do not share this with anyone.";

                        // A mailto URI with an empty address lets the user fill in the recipient
                        // in the chosen mail app.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) +
                                getString(R.string.pass_code_mail_subject));

                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(emailIntent, ""));
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.button_cancel), null);
                builder.show();
                return true;
            }
        }
        // Keys not matched above are reported as handled too.
        return true;
    }
}
