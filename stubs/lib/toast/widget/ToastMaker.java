/*
 * Stand-in for the ToastMaker class of a toast library (not served here): makeText gives a plain
 * android.widget.Toast with the message and duration.
 */
package lib.toast.widget;

import android.content.Context;
import android.widget.Toast;

public final class ToastMaker {

    private ToastMaker() {
    }

    public static Toast makeText(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
