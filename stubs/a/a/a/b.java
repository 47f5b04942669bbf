/*
 * Stand-in for the toast library that the app calls as a.a.a.b (not served here): its four
 * factories give error (a), information (b), success (c) and warning (d) toasts. Each returns a
 * plain android.widget.Toast with the message and duration; the plain toast has no tint and no
 * icon, so the trailing "show icon" flag changes nothing.
 */
package a.a.a;

import android.content.Context;
import android.widget.Toast;

public final class b {

    private b() {
    }

    /** Error toast. */
    public static Toast a(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast a(Context context, CharSequence message, int duration, boolean withIcon) {
        return a(context, message, duration);
    }

    /** Information toast. */
    public static Toast b(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /** Success toast. */
    public static Toast c(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast c(Context context, CharSequence message, int duration, boolean withIcon) {
        return c(context, message, duration);
    }

    /** Warning toast. */
    public static Toast d(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
