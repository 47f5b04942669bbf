/*
 * Builds the app's settings screen from a preference resource and turns each preference click into
 * an action: opening other screens, showing pick lists and time pickers, or sharing and feedback
 * intents. onCreate registers this fragment as the click listener for every handled key, then
 * syncs enabled states and summaries from stored values. Backup, import and export first check a
 * storage permission; if it is missing, they request it with a code that
 * onRequestPermissionsResult later matches to resume the same action. Reminder and night-mode
 * times live in fields that the summary methods reload from LApplication storage and that the
 * time-picker listeners write back.
 */
package in.fenridex.diarybook.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.task.BackupTask;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.ui.lock.ActivityLockOptions;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.RemoteConfig;
import in.fenridex.diarybook.util.ToastHelper;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Set to true just before leaving for another screen or a permission prompt. Nothing in this
     * class clears it, so it stays true once any such step has happened.
     */
    public boolean awaitingResult;

    /**
     * Opened in onCreate and used for the entry count and for the summaries passed to export.
     */
    DiaryDatabase repository;
    private SharedPreferences prefs;
    /**
     * Created in onActivityCreated. It supplies the download link and contact address used by the
     * share, feedback and about actions, so those clicks depend on it being set first.
     */
    private RemoteConfig appInfo;

    /**
     * Loaded by updateNotifyTimeSummary and read by scheduleNotify and the reminder picker. They
     * must be filled before the reminder is scheduled.
     */
    private int notifyHour;
    private int notifyMinute;

    /**
     * The night-mode window runs from these fields to the till fields. The two pickers compare
     * them against each other so the start and end never become equal.
     */
    private int nightFromHour;
    private int nightFromMinute;

    private int nightTillHour;
    private int nightTillMinute;

    /**
     * Holds the chosen export format across a permission prompt, so the result for request code
     * 104 can export in the same format.
     */
    private int pendingSaveFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        repository = new DiaryDatabase(activity, null);
        addPreferencesFromResource(R.xml.pref_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        findPreference("lock").setOnPreferenceClickListener(this);
        findPreference("cloud_backup").setOnPreferenceClickListener(this);
        findPreference("local_backup").setOnPreferenceClickListener(this);
        findPreference("save_all").setOnPreferenceClickListener(this);
        findPreference("auto_notify_check").setOnPreferenceClickListener(this);
        findPreference("auto_notify_time").setOnPreferenceClickListener(this);
        findPreference("auto_night_mode").setOnPreferenceClickListener(this);
        findPreference("auto_night_mode_duration").setOnPreferenceClickListener(this);
        findPreference("feedback").setOnPreferenceClickListener(this);
        findPreference("rate").setOnPreferenceClickListener(this);
        findPreference("tell_friends").setOnPreferenceClickListener(this);
        findPreference("about").setOnPreferenceClickListener(this);
        findPreference("rail_time").setOnPreferenceClickListener(this);
        findPreference("hide_ui").setOnPreferenceClickListener(this);
        findPreference("clear_tag_suggestion").setOnPreferenceClickListener(this);

        updateNotifyTimeEnabled();
        updateNightModeDurationEnabled();
        updateNotifyTimeSummary();
        updateNightModeSummary();
        updateSaveAllEnabled();
        updateClearTagEnabled();
    }

    /**
     * format is the index picked from the save_as list. If the write permission is missing, export
     * waits for request code 104. Otherwise it exports every summary at once.
     */
    private void exportWithFormat(int format) {
        pendingSaveFormat = format;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            awaitingResult = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, 104);
        } else {
            AppUtils.saveEntries(
                    getActivity(),
                    repository.getAllSummaries(),
                    pendingSaveFormat,
                    (ActivitySettings) getActivity()
            );
        }
    }

    /**
     * Export is only offered when at least one entry exists. A count of zero disables it.
     */
    private void updateSaveAllEnabled() {
        if (repository.getEntryCount() > 0) {
            findPreference("save_all").setEnabled(true);
        } else {
            findPreference("save_all").setEnabled(false);
        }
    }

    /**
     * The clear button is disabled when the suggestion list is empty, and it is checked again
     * after a clear.
     */
    private void updateClearTagEnabled() {
        if (LApplication.getTagSuggestions().size() > 0) {
            findPreference("clear_tag_suggestion").setEnabled(true);
        } else {
            findPreference("clear_tag_suggestion").setEnabled(false);
        }
    }

    /**
     * Only mirrors the stored flag into the enabled state; the default is true, so the time row is
     * enabled when no value is stored. Unlike applyAutoNotify, it never schedules or cancels
     * anything, which is why onCreate uses it.
     */
    private void updateNotifyTimeEnabled() {
        if (prefs.getBoolean("auto_notify_check", true)) {
            findPreference("auto_notify_time").setEnabled(true);
        } else {
            findPreference("auto_notify_time").setEnabled(false);
        }
    }

    /**
     * Runs on a click of the reminder toggle. Scheduling uses notifyHour and notifyMinute, which
     * updateNotifyTimeSummary loaded in onCreate. When the flag is off, the pending reminder is
     * cancelled before the time row is disabled.
     */
    private void applyAutoNotify() {
        if (prefs.getBoolean("auto_notify_check", true)) {
            findPreference("auto_notify_time").setEnabled(true);
            scheduleNotify();
        } else {
            cancelNotify();
            findPreference("auto_notify_time").setEnabled(false);
        }
    }

    /**
     * The duration row is usable only when auto night mode is on, which is off by default.
     */
    private void updateNightModeDurationEnabled() {
        if (prefs.getBoolean("auto_night_mode", false)) {
            findPreference("auto_night_mode_duration").setEnabled(true);
        } else {
            findPreference("auto_night_mode_duration").setEnabled(false);
        }
    }

    /**
     * Reloads all four night-mode fields and builds the summary. With nothing stored, the defaults
     * give a window from 21:00 till 8:00, rendered by AppUtils.formatTime.
     */
    private void updateNightModeSummary() {
        nightFromHour = LApplication.getInt("auto_night_mode_from_hour", 21);
        nightFromMinute = LApplication.getInt("auto_night_mode_from_min", 0);
        nightTillHour = LApplication.getInt("auto_night_mode_till_hour", 8);
        nightTillMinute = LApplication.getInt("auto_night_mode_till_min", 0);

        findPreference("auto_night_mode_duration").setSummary(getString(R.string.text_from) + " " + AppUtils.formatTime
                (nightFromHour, nightFromMinute) + " " + getString(R.string.text_till) + " " + AppUtils.formatTime
                (nightTillHour, nightTillMinute));
    }

    /**
     * Reloads the reminder fields, with a default of 21:00 when nothing is stored, and shows them
     * as the summary. Callers that reschedule rely on this reload to refresh the fields.
     */
    private void updateNotifyTimeSummary() {
        notifyHour = LApplication.getInt("auto_notify_time_hour", 21);
        notifyMinute = LApplication.getInt("auto_notify_time_min", 0);

        String time = AppUtils.formatTime(notifyHour, notifyMinute);
        findPreference("auto_notify_time").setSummary(time);
    }

    /**
     * Schedule and cancel pass the same id 1188, so a cancel reaches a reminder set here.
     */
    private void scheduleNotify() {
        // NOTE: auto_notify_check == true
        LApplication.scheduleNotification(getActivity(), notifyHour, notifyMinute, 1188);
    }

    private void cancelNotify() {
        // NOTE: auto_notify_check == false
        LApplication.cancelNotification(getActivity(), 1188);
    }

    /**
     * The picker is opened only once read permission is held, either directly from startImport or
     * from result code 102.
     */
    private void openFilePicker() {
        awaitingResult = true;
        startActivity(new Intent(getActivity(), ActivityFilePicker.class));
    }

    private void runBackup() {
        new BackupTask(getActivity(), true).execute();
    }

    /**
     * If the model string already starts with the manufacturer, only the model is shown. For
     * example, manufacturer "acme" with model "X1" gives "Acme X1", while model "acme X1" gives
     * just "Acme X1". startsWith is case-sensitive. The Android line has the form "Android R(vN)",
     * where R is the release name and N is the SDK level.
     */
    public String getDeviceInfo() {
        String text = "";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            text += ("\n-----\n" + capitalize(model));
        } else {
            text += ("\n-----\n" + capitalize(manufacturer) + " " + model);
        }
        text += "\nAndroid " + Build.VERSION.RELEASE + "(v" + String.valueOf(Build.VERSION.SDK_INT) + ")\n";
        text += "\n" + "-----\n\n";
        return text;
    }

    /**
     * Examples: null or "" gives "", "acme" gives "Acme", and "Acme" is returned unchanged. Only
     * the first character is changed.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Read permission is needed before picking a file. Without it, the request goes out with code
     * 102 and the picker opens from the result callback instead.
     */
    public void startImport() {
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            awaitingResult = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                    .READ_EXTERNAL_STORAGE}, 102);
        } else {
            openFilePicker();
        }
    }

    /**
     * The same as startImport, but it needs write permission, uses code 101 and resumes with
     * runBackup.
     */
    public void startBackup() {
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            awaitingResult = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            runBackup();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the remote fetch when the activity is ready. The values it returns are used by
        // later clicks, not read here.
        appInfo = new RemoteConfig(getActivity());
        appInfo.fetchConfig();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Activity activity = getActivity();
        String toastMessage;
        switch (requestCode) {
            case 101:
                // Request 101 comes from startBackup.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runBackup();
                } else {
                    toastMessage = getString(R.string.message_permission_denied_write);
                    a.a.a.b.d(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
                return;
            case 102:
                // Request 102 comes from startImport.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    toastMessage = getString(R.string.message_permission_denied_read);
                    a.a.a.b.d(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
                return;
            case 104:
                // Request 104 comes from exportWithFormat and reuses the format stored in
                // pendingSaveFormat.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.saveEntries(getActivity(), repository.getAllSummaries(), pendingSaveFormat, (ActivitySettings) getActivity());
                } else {
                    toastMessage = getString(R.string.message_permission_denied_write);
                    a.a.a.b.d(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Intent intent;
        switch (pref.getKey()) {
            case "lock":
                // The flag is set before each startActivity, as in the other cases that open a new
                // screen.
                awaitingResult = true;
                intent = new Intent(getActivity(), ActivityLockOptions.class);
                startActivity(intent);
                break;

            case "cloud_backup":
                awaitingResult = true;
                intent = new Intent(getActivity(), ActivityCloudSync.class);
                startActivity(intent);
                break;

            case "save_all":
                AlertDialog.Builder builder;
                // theme 1 selects the light dialog style. Every other value selects dark.
                if (1 == ((ActivitySettings) getActivity()).theme) {
                    builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogLight);
                } else {
                    builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDark);
                }
                String[] items = getActivity().getResources().getStringArray(R.array.save_as);
                // The index of the tapped row is used directly as the export format, so the order
                // of the save_as array sets the format numbers.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exportWithFormat(which);
                    }
                });
                builder.show();
                break;

            case "clear_tag_suggestion":
                // Clearing disables the button again through updateClearTagEnabled, since the list
                // is now empty.
                LApplication.clearTagSuggestions();
                ToastHelper.showToast(getString(R.string.cleared));
                updateClearTagEnabled();
                break;

            case "local_backup":
                if (1 == ((ActivitySettings) getActivity()).theme) {
                    builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogLight);
                } else {
                    builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDark);
                }
                items = getActivity().getResources().getStringArray(R.array.export_import);
                // Only indexes 0 (backup) and 1 (import) act. Any other row in export_import does
                // nothing.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startBackup();
                        } else if (which == 1) {
                            startImport();
                        }
                    }
                });
                builder.show();
                break;

            // The stored flag decides the result, so the click both toggles the time row and
            // schedules or cancels the reminder.
            case "auto_notify_check":
                applyAutoNotify();
                break;

            case "auto_notify_time":
                // The picker opens at the current reminder time. rail_time chooses the 24-hour
                // layout and defaults to false.
                TimePickerDialog notifyTimePicker = TimePickerDialog.newInstance(
                        new NotifyTimeListener(),
                        notifyHour,
                        notifyMinute,
                        prefs.getBoolean("rail_time", false)
                );
                notifyTimePicker.show(getFragmentManager(), "TimePickerDialog");
                break;

            case "auto_night_mode":
                updateNightModeDurationEnabled();
                // The message is only shown when the stored flag reads true, which means night
                // mode has just been turned on.
                if (prefs.getBoolean("auto_night_mode", false)) {
                    a.a.a.b.b(
                            getActivity(),
                            getString(R.string.message_night_mode),
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case "auto_night_mode_duration":
                // Only the start time is chosen here. NightModeFromListener opens a second picker
                // for the end time.
                TimePickerDialog nightModeFromPicker = TimePickerDialog.newInstance(
                        new NightModeFromListener(),
                        nightFromHour,
                        nightFromMinute,
                        prefs.getBoolean("rail_time", false)
                );
                nightModeFromPicker.setTitle(getString(R.string.title_auto_night_mode_from));
                nightModeFromPicker.show(getFragmentManager(), "TimePickerDialog");
                break;

            case "rate":
                try {
                    // The store app link is tried first. If no app handles it,
                    // ActivityNotFoundException falls back to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.fenridex.dairybook")));
                } catch (ActivityNotFoundException error) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.fenridex.dairybook")));
                }
                break;

            case "tell_friends":
                // If creating or starting the share chooser throws, the exception is swallowed and
                // nothing is shown.
                try {
                    String shareBody = getString(R.string.share_text) + "\n";
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Diary Book - With Lock");
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody + appInfo.getAppDownloadLink());
                    startActivity(Intent.createChooser(intent, "choose one"));
                } catch (Exception ignored) {

                }
                break;

            case "feedback":
                try {
                    // The mailto: selector limits the chooser to email apps, while the ACTION_SEND
                    // intent carries the recipient, subject and device-info body.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));

                    String info = getDeviceInfo();

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{appInfo.getEmailId()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": (v5.0.0) -  Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, info);
                    emailIntent.setSelector(selectorIntent);

                    startActivity(Intent.createChooser(emailIntent, "Send feedback"));
                } catch (Exception ignored) {

                }
                break;

            case "hide_ui":
                a.a.a.b.b(
                        getActivity(),
                        getString(R.string.message_night_mode),
                        Toast.LENGTH_LONG
                ).show();
                break;

            case "rail_time":
                // After the clock format changes, both time summaries are rebuilt and a flag is
                // stored that marks a recreate as needed.
                LApplication.putBoolean("recreate_needed", true);
                updateNotifyTimeSummary();
                updateNightModeSummary();
                break;

            case "about":
                Activity activity = getActivity();
                LayoutInflater inflater;
                View dialog_about_app;
                // This branch takes its theme from LApplication.getThemeMode(), unlike save_all
                // and local_backup, which read the activity's theme. Each style also has its
                // own layout.
                if (1 == LApplication.getThemeMode()) {
                    builder = new AlertDialog.Builder(activity, R.style.AlertDialogLight);
                    inflater = LayoutInflater.from(activity);
                    dialog_about_app = inflater.inflate(R.layout.dialog_about_app, null);
                } else {
                    builder = new AlertDialog.Builder(activity, R.style.AlertDialogDark);
                    inflater = LayoutInflater.from(activity);
                    dialog_about_app = inflater.inflate(R.layout.dialog_about_app_dark, null);
                }

                builder.setView(dialog_about_app);
                // get component from xml layout
                TextView tv_diary = dialog_about_app.findViewById(R.id.tv_diary_book);
                tv_diary.setText("Diary Book (v5.0.0)");
                TextView tv_mail = dialog_about_app.findViewById(R.id.tv_email);
                tv_mail.setText(appInfo.getEmailId());
                // The close button's listener does nothing. The dialog is dismissed on the tap
                // itself, and it can also be closed by touching outside it.
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
        }

        return true;
    }

    /**
     * Stores the picked time, refreshes the fields, then cancels and reschedules so that only the
     * new time stays active.
     */
    private class NotifyTimeListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // For example, picking 7:30 stores hour 7 and minute 30. updateNotifyTimeSummary then
            // reloads those values, and scheduleNotify uses them.
            notifyHour = hourOfDay;
            notifyMinute = minute;
            LApplication.putInt("auto_notify_time_hour", notifyHour);
            LApplication.putInt("auto_notify_time_min", notifyMinute);
            updateNotifyTimeSummary();
            cancelNotify();
            scheduleNotify();
        }
    }

    /**
     * First step of the two-step night-window picker. A start equal to the current end is
     * rejected, and then no end picker opens.
     */
    private class NightModeFromListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // With the end at 8:00, a start of 8:00 is rejected, while 8:01 or 7:00 is accepted.
            if (hourOfDay != nightTillHour || minute != nightTillMinute) {
                nightFromHour = hourOfDay;
                nightFromMinute = minute;
                // The end picker opens before the start is saved. The start fields are already
                // set, so NightModeTillListener compares against the new start.
                TimePickerDialog newDialog = TimePickerDialog.newInstance(
                        new NightModeTillListener(),
                        nightTillHour,
                        nightTillMinute,
                        prefs.getBoolean("rail_time", false)
                );

                newDialog.setTitle(getString(R.string.title_auto_night_mode_till));
                newDialog.show(getFragmentManager(), "TimePickerDialog");
                LApplication.putInt("auto_night_mode_from_hour", nightFromHour);
                LApplication.putInt("auto_night_mode_from_min", nightFromMinute);
                updateNightModeSummary();
            } else {
                a.a.a.b.a(
                        getActivity(),
                        getString(R.string.message_time_cant_be_same),
                        Toast.LENGTH_SHORT, true
                ).show();
            }
        }
    }

    /**
     * Saves the end time only when it differs from the start. A rejected end leaves the stored end
     * unchanged while the new start stays saved.
     */
    private class NightModeTillListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // For example, if the start was just set to 22:00, picking 22:00 here is refused and
            // 6:00 is saved.
            if (hourOfDay != nightFromHour || minute != nightFromMinute) {
                nightTillHour = hourOfDay;
                nightTillMinute = minute;
                LApplication.putInt("auto_night_mode_till_hour", nightTillHour);
                LApplication.putInt("auto_night_mode_till_min", nightTillMinute);
                updateNightModeSummary();
            } else {
                a.a.a.b.a(
                        getActivity(),
                        getString(R.string.message_time_cant_be_same),
                        Toast.LENGTH_SHORT, true
                ).show();
            }
        }
    }
}
