/*
 * Posts a notification that opens the rich-text entry editor each time this receiver gets a
 * broadcast. If the auto-notify preference is on, it then schedules the next broadcast through
 * LApplication.scheduleNotification, using the saved hour and minute. On Android 8 and later it
 * first registers a channel whose id is TAG, the same id the builder is given, so the notification
 * goes to that channel. Notification id 0 and request code 0 are fixed, so each post replaces the
 * previous one rather than stacking.
 */
package in.fenridex.diarybook.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.util.DebugLog;
import in.fenridex.diarybook.util.LApplication;

public class ReceiverNotifyWrite extends BroadcastReceiver {
    private static final String TAG = "ReceiverNotifyWrite";

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.log(TAG, "onReceive");
        // Android 8 and later show no notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every broadcast does not duplicate anything, because creating a
            // channel with an id that already exists does not add a second channel.
            NotificationChannel channel = new NotificationChannel(TAG,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // creates notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, TAG)
                .setSmallIcon(R.drawable.db_notif)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_add_new));
        // Auto-cancel makes the notification disappear once the user taps it.
        mBuilder.setAutoCancel(true);
        Intent resultIntent;
        // Theme mode 1 opens ActivityRichText, and any other value opens ActivityRichTextDark.
        if (1 == LApplication.getThemeMode())
            resultIntent = new Intent(context, ActivityRichText.class);
        else
            resultIntent = new Intent(context, ActivityRichTextDark.class);
        resultIntent.putExtra("entry_action", 1);
        // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, later broadcasts reuse the same
        // PendingIntent and refresh its extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // get mNotificationManager
        final NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify
        mNotificationManager.notify(0, mBuilder.build());


        // reschedule if auto notification on
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so rescheduling happens even if it was never saved. An
        // unset time falls back to 21:00. The last argument is passed through unchanged.
        if (preferences.getBoolean("auto_notify_check", true))
            LApplication.scheduleNotification(context,
                    LApplication.getInt("auto_notify_time_hour", 21),
                    LApplication.getInt("auto_notify_time_min", 0), 1188);
    }
}
