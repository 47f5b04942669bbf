package in.fenridex.diarybook.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.service.ReceiverNotifyWrite;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The application. Its instance is set first in onCreate, so the static initialisers that resolve
 * resources through it (ThemeOption.THEMES, FormatOption, FragmentViewEntry) can run. Values are
 * kept in the default SharedPreferences, the same store the preference screens write.
 */
public class LApplication extends Application {

    private static LApplication instance;
    /**
     * Full paths of the images ActivityViewImage pages through. Set by the picture lists before
     * they open the viewer.
     */
    private static ArrayList<String> imageList;
    /**
     * Set when an interstitial ad is shown.
     */
    public static boolean interstitialShown;
    /**
     * One-shot: the next pause of the entry viewer does not request the lock.
     */
    public static boolean suppressLock;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // The daily reminder is on by default; its alarm is armed at every start.
        if (getBoolean("auto_notify_check", true))
            scheduleNotification(this, getInt("auto_notify_time_hour", 21), getInt("auto_notify_time_min", 0), 1188);
    }

    public static Context getAppContext() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static int resolveColor(int colorRes) {
        return ContextCompat.getColor(instance, colorRes);
    }

    /**
     * 1 is light, 2 dark. Dark while auto night mode is on and the clock is inside its from-till
     * window (a window such as 21:00 to 08:00 runs past midnight); otherwise light.
     */
    public static int getThemeMode() {
        if (getBoolean("auto_night_mode", false)) {
            Calendar calendar = Calendar.getInstance();
            int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            int from = getInt("auto_night_mode_from_hour", 21) * 60 + getInt("auto_night_mode_from_min", 0);
            int till = getInt("auto_night_mode_till_hour", 8) * 60 + getInt("auto_night_mode_till_min", 0);
            boolean night = from < till ? (now >= from && now < till) : (now >= from || now < till);
            if (night)
                return 2;
        }
        return 1;
    }

    /**
     * Index into ThemeOption.THEMES.
     */
    public static int getThemeIndex() {
        return getInt("theme_id", 9);
    }

    /**
     * Call before super.onCreate. Sets the stored colour theme in its light or dark style and
     * returns the mode (1 light, 2 dark), which it stores as "light_dark" for the screen's dialogs.
     */
    public static int applyTheme(Activity activity) {
        int mode = getThemeMode();
        putInt("light_dark", mode);
        ThemeOption option = ThemeOption.THEMES.get(getThemeIndex());
        activity.setTheme(1 == mode ? option.lightStyleRes : option.darkStyleRes);
        return mode;
    }

    /**
     * Makes the layout's toolbar the support action bar, with the Up arrow when showUp is true.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean showUp) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
        return toolbar;
    }

    /**
     * A copy, so callers may change it.
     */
    public static Set<String> getTagSuggestions() {
        return new HashSet<>(prefs().getStringSet("tag_suggestions", new HashSet<String>()));
    }

    /**
     * Adds the tags to the stored ones.
     */
    public static void saveTags(Set<String> tags) {
        Set<String> stored = getTagSuggestions();
        stored.addAll(tags);
        prefs().edit().putStringSet("tag_suggestions", stored).apply();
    }

    public static void clearTagSuggestions() {
        prefs().edit().remove("tag_suggestions").apply();
    }

    public static Set<String> getSearchHistory() {
        return new HashSet<>(prefs().getStringSet("search_history", new HashSet<String>()));
    }

    /**
     * Adds the keywords to the stored ones.
     */
    public static void addSearchHistory(Set<String> keywords) {
        Set<String> stored = getSearchHistory();
        stored.addAll(keywords);
        prefs().edit().putStringSet("search_history", stored).apply();
    }

    public static void clearSearchHistory() {
        prefs().edit().remove("search_history").apply();
    }

    private static PendingIntent notificationIntent(Context context, int requestCode) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, ReceiverNotifyWrite.class), flags);
    }

    /**
     * One alarm at the next hour:minute after now (today, else tomorrow). ReceiverNotifyWrite
     * schedules the following one when it fires, so the time must lie strictly in the future.
     */
    public static void scheduleNotification(Context context, int hour, int minute, int requestCode) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                notificationIntent(context, requestCode));
    }

    public static void cancelNotification(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(notificationIntent(context, requestCode));
    }

    public static ArrayList<String> getImageList() {
        return imageList;
    }

    public static void setImageList(ArrayList<String> images) {
        imageList = images;
    }

    /**
     * A content URI that another app may open for a file under external storage, served by the
     * manifest's FileProvider; a raw file URI is refused once it leaves the app.
     */
    public static Uri getFileUri(File file) {
        return FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileprovider", file);
    }
}
