/*
 * Holds the app's colour themes as a list of value objects. Each entry pairs light and dark style
 * resources, NoContextual variants of both, and two resolved colour ints. The list is built once,
 * when the class is first initialised, and its colours are resolved at that moment through
 * LApplication.resolveColor, so they stay fixed for the life of the class. An entry has no id
 * field; it is identified only by its position in THEMES.
 */
package in.fenridex.diarybook.util;

import in.fenridex.dairybook.R;

import java.util.ArrayList;

public class ThemeOption {

    /**
     * Style resource ids for light and dark mode.
     */
    public final int lightStyleRes;
    public final int darkStyleRes;
    /**
     * NoContextual variants of the same two styles, one for each mode.
     */
    public final int lightNoContextualRes;
    public final int darkNoContextualRes;
    /**
     * Colour ints already resolved from colour resources, not resource ids, so they can be used
     * directly as colours.
     */
    public final int primaryColor;
    public final int primaryDarkColor;

    /**
     * The constructor is private, so the only instances are the ones created in THEMES.
     */
    private ThemeOption(int lightStyleRes, int darkStyleRes, int lightNoContextualRes, int darkNoContextualRes, int primaryColor, int primaryDarkColor) {
        this.lightStyleRes = lightStyleRes;
        this.darkStyleRes = darkStyleRes;
        this.lightNoContextualRes = lightNoContextualRes;
        this.darkNoContextualRes = darkNoContextualRes;
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
    }

    /**
     * Double-brace initialisation: an anonymous ArrayList subclass whose initialiser adds 16
     * entries in order, from index 0 (orange) to 15 (gray). For example, index 9 is the teal
     * entry. Each constructor call resolves its two colours immediately, during static
     * initialisation of this class.
     */
    public static ArrayList<ThemeOption> THEMES = new ArrayList<ThemeOption>() {{
        add(new ThemeOption(R.style.AppThemeOrangeLight, R.style.AppThemeOrangeDark, R.style.AppThemeOrangeLightNoContextual, R.style.AppThemeOrangeDarkNoContextual, ThemeOption.getColor(R.color.orange), ThemeOption.getColor(R.color.orange_dark)));
        add(new ThemeOption(R.style.AppThemeDeepOrangeLight, R.style.AppThemeDeepOrangeDark, R.style.AppThemeDeepOrangeLightNoContextual, R.style.AppThemeDeepOrangeDarkNoContextual, ThemeOption.getColor(R.color.deep_orange), ThemeOption.getColor(R.color.deep_orange_dark)));
        add(new ThemeOption(R.style.AppThemeRedLight, R.style.AppThemeRedDark, R.style.AppThemeRedLightNoContextual, R.style.AppThemeRedDarkNoContextual, ThemeOption.getColor(R.color.red), ThemeOption.getColor(R.color.red_dark)));
        add(new ThemeOption(R.style.AppThemeLightRedLight, R.style.AppThemeLightRedDark, R.style.AppThemeLightRedLightNoContextual, R.style.AppThemeLightRedDarkNoContextual, ThemeOption.getColor(R.color.light_red), ThemeOption.getColor(R.color.light_red_dark)));
        add(new ThemeOption(R.style.AppThemePinkLight, R.style.AppThemePinkDark, R.style.AppThemePinkLightNoContextual, R.style.AppThemePinkDarkNoContextual, ThemeOption.getColor(R.color.pink), ThemeOption.getColor(R.color.pink_dark)));
        add(new ThemeOption(R.style.AppThemePurpleLight, R.style.AppThemePurpleDark, R.style.AppThemePurpleLightNoContextual, R.style.AppThemePurpleDarkNoContextual, ThemeOption.getColor(R.color.purple), ThemeOption.getColor(R.color.purple_dark)));
        add(new ThemeOption(R.style.AppThemeDeepPurpleLight, R.style.AppThemeDeepPurpleDark, R.style.AppThemeDeepPurpleLightNoContextual, R.style.AppThemeDeepPurpleDarkNoContextual, ThemeOption.getColor(R.color.deep_purple), ThemeOption.getColor(R.color.deep_purple_dark)));
        add(new ThemeOption(R.style.AppThemeIndigoLight, R.style.AppThemeIndigoDark, R.style.AppThemeIndigoLightNoContextual, R.style.AppThemeIndigoDarkNoContextual, ThemeOption.getColor(R.color.indigo), ThemeOption.getColor(R.color.indigo_dark)));
        add(new ThemeOption(R.style.AppThemeGreenLight, R.style.AppThemeGreenDark, R.style.AppThemeGreenLightNoContextual, R.style.AppThemeGreenDarkNoContextual, ThemeOption.getColor(R.color.green), ThemeOption.getColor(R.color.green_dark)));
        add(new ThemeOption(R.style.AppThemeTealLight, R.style.AppThemeTealDark, R.style.AppThemeTealLightNoContextual, R.style.AppThemeTealDarkNoContextual, ThemeOption.getColor(R.color.teal), ThemeOption.getColor(R.color.teal_dark)));
        add(new ThemeOption(R.style.AppThemeLightBlueLight, R.style.AppThemeLightBlueDark, R.style.AppThemeLightBlueLightNoContextual, R.style.AppThemeLightBlueDarkNoContextual, ThemeOption.getColor(R.color.light_blue), ThemeOption.getColor(R.color.light_blue_dark)));
        add(new ThemeOption(R.style.AppThemeBlueLight, R.style.AppThemeBlueDark, R.style.AppThemeBlueLightNoContextual, R.style.AppThemeBlueDarkNoContextual, ThemeOption.getColor(R.color.blue), ThemeOption.getColor(R.color.blue_dark)));
        add(new ThemeOption(R.style.AppThemeDeepBlueLight, R.style.AppThemeDeepBlueDark, R.style.AppThemeDeepBlueLightNoContextual, R.style.AppThemeDeepBlueDarkNoContextual, ThemeOption.getColor(R.color.deep_blue), ThemeOption.getColor(R.color.deep_blue_dark)));
        add(new ThemeOption(R.style.AppThemeBrownLight, R.style.AppThemeBrownDark, R.style.AppThemeBrownLightNoContextual, R.style.AppThemeBrownDarkNoContextual, ThemeOption.getColor(R.color.brown), ThemeOption.getColor(R.color.brown_dark)));
        add(new ThemeOption(R.style.AppThemeBlueGrayLight, R.style.AppThemeBlueGrayDark, R.style.AppThemeBlueGrayLightNoContextual, R.style.AppThemeBlueGrayDarkNoContextual, ThemeOption.getColor(R.color.blue_gray), ThemeOption.getColor(R.color.blue_gray_dark)));
        add(new ThemeOption(R.style.AppThemeGrayLight, R.style.AppThemeGrayDark, R.style.AppThemeGrayLightNoContextual, R.style.AppThemeGrayDarkNoContextual, ThemeOption.getColor(R.color.gray), ThemeOption.getColor(R.color.gray_dark)));
    }};

    /**
     * Passes the colour resource id unchanged to LApplication.resolveColor and returns its result.
     * Every colour in THEMES goes through this method.
     */
    public static int getColor(int color) {
        return LApplication.resolveColor(color);
    }
}
