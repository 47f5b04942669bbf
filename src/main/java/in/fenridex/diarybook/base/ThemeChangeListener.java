package in.fenridex.diarybook.base;

/**
 * Implemented by the activity that opens the theme dialog, so that it can apply a new theme.
 */
public interface ThemeChangeListener {

    void onThemeChanged();
}
