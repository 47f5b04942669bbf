package in.fenridex.diarybook.util;

import android.widget.Toast;

/**
 * All messages use the application context. showSuccessToast uses LENGTH_SHORT, and the others use
 * LENGTH_LONG.
 */
public class ToastHelper {
    public static void showToast(int resId) {
        a.a.a.b.a(LApplication.getAppContext(), LApplication.getAppContext().getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void showToast(String msg) {
        a.a.a.b.a(LApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static void showSuccessToast(String msg) {
        a.a.a.b.c(LApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
