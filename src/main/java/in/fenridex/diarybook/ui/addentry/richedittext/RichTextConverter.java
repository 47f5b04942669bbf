package in.fenridex.diarybook.ui.addentry.richedittext;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import org.xml.sax.XMLReader;

import java.util.Locale;

/**
 * Writes the editor's spans as HTML and reads back the tags Html.fromHtml leaves to a handler.
 * <p>
 * The writer keeps the paragraph form of the platform's Html.toHtml (one {@code <p dir="ltr">} per
 * paragraph, {@code <br>} for a single line break), which ActivityRichText.cleanHtml rewrites.
 * Bold and italic become {@code <b>}/{@code <i>}, a larger size {@code <big>}, text colour
 * {@code <font color>}, strikethrough {@code <strike>} and a highlight
 * {@code <span style="background-color:#RRGGBB;">}. The highlight is the only span tag written and
 * always the innermost one, because the loader rewrites it with a non-greedy pattern into a
 * {@code <_RRGGBB>} tag that this handler turns back into a BackgroundColorSpan.
 */
public class RichTextConverter implements Html.TagHandler {

    public RichTextConverter() {
    }

    public static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            next = TextUtils.indexOf(text, '\n', i, len);
            if (next < 0) {
                next = len;
            }
            int nl = 0;
            while (next < len && text.charAt(next) == '\n') {
                nl++;
                next++;
            }
            if (0 == i) {
                out.append("<p dir=\"ltr\">");
            }
            withinParagraph(out, text, i, next - nl);
            // One newline stays inside the paragraph. Two or more close it, and every newline
            // past the second adds a <br>.
            if (nl == 1) {
                out.append("<br>\n");
            } else {
                for (int j = 2; j < nl; j++) {
                    out.append("<br>");
                }
                if (next != len) {
                    out.append("</p>\n<p dir=\"ltr\">");
                }
            }
        }
        if (len > 0) {
            out.append("</p>\n");
        }
        return out.toString();
    }

    private static void withinParagraph(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);

            boolean bold = false, italic = false, strike = false;
            RelativeSizeSpan size = null;
            ForegroundColorSpan color = null;
            BackgroundColorSpan highlight = null;
            for (CharacterStyle style : styles) {
                // The keyboard's composing underline is not part of the entry.
                if ((text.getSpanFlags(style) & Spanned.SPAN_COMPOSING) != 0) {
                    continue;
                }
                if (style instanceof StyleSpan) {
                    int s = ((StyleSpan) style).getStyle();
                    bold |= (s & Typeface.BOLD) != 0;
                    italic |= (s & Typeface.ITALIC) != 0;
                } else if (style instanceof StrikethroughSpan) {
                    strike = true;
                } else if (style instanceof RelativeSizeSpan) {
                    size = (RelativeSizeSpan) style;
                } else if (style instanceof ForegroundColorSpan) {
                    color = (ForegroundColorSpan) style;
                } else if (style instanceof BackgroundColorSpan) {
                    // The last one is drawn on top, so it is the one kept.
                    highlight = (BackgroundColorSpan) style;
                }
            }

            if (bold) out.append("<b>");
            if (italic) out.append("<i>");
            if (strike) out.append("<strike>");
            if (size != null) out.append(size.getSizeChange() > 1 ? "<big>" : "<small>");
            if (color != null) {
                out.append(String.format(Locale.US, "<font color=\"#%06X\">", 0xFFFFFF & color.getForegroundColor()));
            }
            if (highlight != null) {
                out.append(String.format(Locale.US, "<span style=\"background-color:#%06X;\">", 0xFFFFFF & highlight.getBackgroundColor()));
            }

            withinStyle(out, text, i, next);

            if (highlight != null) out.append("</span>");
            if (color != null) out.append("</font>");
            if (size != null) out.append(size.getSizeChange() > 1 ? "</big>" : "</small>");
            if (strike) out.append("</strike>");
            if (italic) out.append("</i>");
            if (bold) out.append("</b>");
        }
    }

    private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '\u200D') {
                // The loader puts a zero-width joiner in front of every entry it opens. It is
                // dropped here, so saving does not store one more each time.
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        int codepoint = 0x010000 | ((c - 0xD800) << 10) | (d - 0xDC00);
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Html.fromHtml calls this for every tag it does not handle itself: the {@code <_RRGGBB>}
     * highlight tags the loader makes, and strike/s/del on systems that do not parse them.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.matches("_[0-9A-Fa-f]{6}")) {
            int color = 0xFF000000 | Integer.parseInt(tag.substring(1), 16);
            if (opening) {
                start(output, new Highlight(color));
            } else {
                Highlight mark = last(output, Highlight.class);
                if (mark != null) {
                    end(output, mark, new BackgroundColorSpan(mark.color));
                }
            }
        } else if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("s") || tag.equalsIgnoreCase("del")) {
            if (opening) {
                start(output, new Strike());
            } else {
                Strike mark = last(output, Strike.class);
                if (mark != null) {
                    end(output, mark, new StrikethroughSpan());
                }
            }
        }
    }

    private static void start(Editable output, Object mark) {
        int len = output.length();
        output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    private static <T> T last(Editable output, Class<T> kind) {
        T[] marks = output.getSpans(0, output.length(), kind);
        return marks.length == 0 ? null : marks[marks.length - 1];
    }

    private static void end(Editable output, Object mark, Object span) {
        int start = output.getSpanStart(mark);
        int len = output.length();
        output.removeSpan(mark);
        if (start != len) {
            output.setSpan(span, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static class Highlight {
        final int color;

        Highlight(int color) {
            this.color = color;
        }
    }

    private static class Strike {
    }
}
