package in.fenridex.diarybook.util;

import android.app.Activity;

/**
 * The two window hooks of every screen's onCreate. Both colour a system bar with the dark shade of
 * the stored colour theme; neither needs the content views.
 */
public class ThemeHelper {

    /**
     * Called once, early in onCreate: tints the status bar.
     */
    public static void applyTheme(Activity activity) {
        activity.getWindow().setStatusBarColor(ThemeOption.THEMES.get(LApplication.getThemeIndex()).primaryDarkColor);
    }

    /**
     * Called once, at the end of onCreate: tints the navigation bar.
     */
    public static void applyWindowTheme(Activity activity) {
        activity.getWindow().setNavigationBarColor(ThemeOption.THEMES.get(LApplication.getThemeIndex()).primaryDarkColor);
    }
}
