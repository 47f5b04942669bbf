package in.fenridex.diarybook.util;

/**
 * Made when a screen is shown; it logs that the screen with this tag was shown.
 */
public class Logger {

    public Logger(String tag) {
        DebugLog.log(tag, "shown");
    }
}
