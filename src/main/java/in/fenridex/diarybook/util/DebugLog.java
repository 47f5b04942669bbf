package in.fenridex.diarybook.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug logging: writes only when the app is a debuggable build.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        if ((LApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            Log.d(tag, message);
    }
}
