/*
 * Holds the colour and font tables the rich text editor offers, plus a small value object that
 * describes one applied format. Each colour palette is a public array of colour resource IDs and a
 * private array of the same colours resolved to ARGB ints when the class loads. The indexOf
 * methods search the resolved arrays to turn a colour read back from text into a palette position.
 * An instance pairs a format type code, a value and the ID of the toolbar view it belongs to.
 * RichEditText builds these when it reports the formats under the selection and reads them in
 * setFormat and removeFormat.
 */
package in.fenridex.diarybook.ui.addentry.richedittext;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.util.LApplication;

public class FormatOption {

    /**
     * Order matters: for type 206, setFormat uses an option's value as an index into this array,
     * so index 0 is orange and index 6 is black.
     */
    public static Integer[] textColorIds = {
            R.color.orange,
            R.color.red,
            R.color.pink,
            R.color.purple,
            R.color.green,
            R.color.blue,
            R.color.black
    };

    /**
     * Resolved in the same order as textColorIds, so index i means the same colour in both. The
     * static initialiser calls resolveColor, so the application context must be available when the
     * class first loads.
     */
    private static Integer[] textColorValues = {
            resolveColor(R.color.orange),
            resolveColor(R.color.red),
            resolveColor(R.color.pink),
            resolveColor(R.color.purple),
            resolveColor(R.color.green),
            resolveColor(R.color.blue),
            resolveColor(R.color.black)
    };

    /**
     * For type 207, setFormat indexes this array with the option's value, so positions matter just
     * as they do for textColorIds.
     */
    public static Integer[] highlightColorIds = {
            R.color.orange_light,
            R.color.red_light,
            R.color.purple_light,
            R.color.green_light,
            R.color.blue_light,
            R.color.grey_light,
            R.color.white
    };

    private static Integer[] highlightColorValues = {
            resolveColor(R.color.orange_light),
            resolveColor(R.color.red_light),
            resolveColor(R.color.purple_light),
            resolveColor(R.color.green_light),
            resolveColor(R.color.blue_light),
            resolveColor(R.color.grey_light),
            resolveColor(R.color.white)
    };



    /**
     * Same palette as textColorIds with white added at index 7.
     */
    public static Integer[] fontColorIds = {
            R.color.orange,
            R.color.red,
            R.color.pink,
            R.color.purple,
            R.color.green,
            R.color.blue,
            R.color.black,
            R.color.white

    };
    private static Integer[] fontColorValues = {
            resolveColor(R.color.orange),
            resolveColor(R.color.red),
            resolveColor(R.color.pink),
            resolveColor(R.color.purple),
            resolveColor(R.color.green),
            resolveColor(R.color.blue),
            resolveColor(R.color.black),
            resolveColor(R.color.white)
    };
    /**
     * Matches highlightColorIds except for the last entry, which is grey_dark_bg instead of white.
     */
    public static Integer[] bgColorIds = {
            R.color.orange_light,
            R.color.red_light,
            R.color.purple_light,
            R.color.green_light,
            R.color.blue_light,
            R.color.grey_light,
            R.color.grey_dark_bg
    };
    private static Integer[] bgColorValues = {
            resolveColor(R.color.orange_light),
            resolveColor(R.color.red_light),
            resolveColor(R.color.purple_light),
            resolveColor(R.color.green_light),
            resolveColor(R.color.blue_light),
            resolveColor(R.color.grey_light),
            resolveColor(R.color.grey_dark_bg)

    };

    /**
     * Entries built from system family names pass false as the last argument, and those named
     * after .ttf files pass true.
     */
    public static FontOption[] fontFamilies = {
            new FontOption(3, "serif", false),
            new FontOption(3, "sans-serif", false),
            new FontOption(3, "sans-serif-light", false),
            new FontOption(3, "monospace", false),
            new FontOption(4, "formal.ttf", true),
            new FontOption(4, "fighter.ttf", true),
            new FontOption(3, "le026.ttf", true),
            new FontOption(4, "le171.ttf", true),
            new FontOption(3, "le068.ttf", true)
    };

    /**
     * Type code matched by RichEditText: 200 bold, 201 italic, 203 strikethrough, 204 size, 206
     * text colour, 207 highlight.
     */
    private int type;
    /**
     * Passed to setFormat, a colour value is a palette index; built by
     * RichEditText.onSelectionChanged, it is a resolved colour int. For size, 1 means the large
     * scale and 0 any other.
     */
    private int value;
    /**
     * Key under which RichEditText stores the option in the SparseArray it reports.
     */
    private int viewId;

    public FormatOption(int type, int value,int viewId) {
        this.type = type;
        this.value = value;
        this.viewId = viewId;
    }

    /**
     * Turns a colour resource ID into an ARGB int through the application-wide context.
     */
    public static int resolveColor(int color) {
        return LApplication.getAppContext().getResources().getColor(color);
    }

    /**
     * Linear search by exact int equality. A colour outside the palette falls back to the last
     * index, 6, which is black.
     */
    public static int indexOfTextColor(int color) {
        for (int i = 0; i < textColorValues.length; i++) {
            if (color == textColorValues[i].intValue())
                return i;
        }
        return textColorValues.length - 1;
    }

    /**
     * Unmatched colours fall back to index 6, which is white.
     */
    public static int indexOfHighlightColor(int color) {
        for (int i = 0; i < highlightColorValues.length; i++) {
            if (color == highlightColorValues[i].intValue())
                return i;
        }
        return highlightColorValues.length - 1;
    }
    /**
     * Unmatched colours fall back to index 7, which is white.
     */
    public static int indexOfFontColor(int color) {
        for (int i = 0; i < fontColorValues.length; i++) {
            if (color == fontColorValues[i].intValue())
                return i;
        }
        return fontColorValues.length - 1;
    }
    /**
     * Unmatched colours fall back to index 6, which is grey_dark_bg.
     */
    public static int indexOfBgColor(int color) {
        for (int i = 0; i < bgColorValues.length; i++) {
            if (color == bgColorValues[i].intValue())
                return i;
        }
        return bgColorValues.length - 1;
    }
    public int getType() {
        return type;
    }
    public int getViewId()
    {
        return viewId;
    }

    public int getValue() {
        return value;
    }


}
