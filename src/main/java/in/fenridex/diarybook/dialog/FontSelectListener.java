package in.fenridex.diarybook.dialog;

/**
 * Reports the font picked in the font dialog, as an index into FormatOption.fontFamilies.
 */
public interface FontSelectListener {

    void onFontSelected(int index);
}
