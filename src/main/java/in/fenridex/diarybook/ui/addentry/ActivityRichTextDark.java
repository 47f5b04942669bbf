package in.fenridex.diarybook.ui.addentry;

import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;

/**
 * The editor in the dark theme. Every starter opens it instead of ActivityRichText when the theme
 * mode is not 1, and ActivityRichText forwards shared text to it as "received_text". It behaves
 * as ActivityRichText, with the dark dialogs that follow the theme and the dark colour lists: white
 * is the default text colour and the dark background the default highlight. ButterKnife binds it
 * through ActivityRichTextDark_ViewBinding, looked up by the runtime class.
 */
public class ActivityRichTextDark extends ActivityRichText {

    @Override
    Integer[] textColorIds() {
        return FormatOption.fontColorIds;
    }

    @Override
    Integer[] highlightColorIds() {
        return FormatOption.bgColorIds;
    }

    @Override
    int indexOfTextColor(int color) {
        return FormatOption.indexOfFontColor(color);
    }

    @Override
    int indexOfHighlightColor(int color) {
        return FormatOption.indexOfBgColor(color);
    }
}
