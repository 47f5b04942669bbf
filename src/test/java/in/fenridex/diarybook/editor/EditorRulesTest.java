/*
 * Checks the rules behind ActivityRichText's editor, reusing EditorTest's helpers to build the
 * editor, click with a looper turn and fetch the latest dialog. The add-tag dialog must refuse
 * empty or punctuated tags and stay open. It must accept trimmed tags with spaces or underscores,
 * ignore duplicates and stop opening after 11 tags. looks turns spans into a per-character
 * signature, so that an entry saved and reopened by the editor can be compared with the text it
 * came from. Removing colour or highlight with removeFormat is checked together with undo, and
 * FormatOption's colour index lookups are checked in both directions.
 */
package in.fenridex.diarybook.editor;

import static in.fenridex.diarybook.editor.EditorTest.click;
import static in.fenridex.diarybook.editor.EditorTest.editor;
import static in.fenridex.diarybook.editor.EditorTest.latest;
import static in.fenridex.diarybook.editor.EditorTest.newEntryIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;
import in.fenridex.diarybook.ui.addentry.richedittext.RichEditText;
import in.fenridex.diarybook.util.LApplication;

/** The rules the editor's jobs rest on: tag input, the stored rich-text form, the colour lookups. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    @After
    public void closeDialogs() {
        // Reuses EditorTest's teardown through a throwaway instance; closeDialogs only reads
        // Robolectric's static list of shown dialogs.
        new EditorTest().closeDialogs();
    }

    /** Types a tag into the add-tag dialog and confirms it with the done icon or the keyboard. */
    static Dialog enterTag(ActivityRichText a, String tag, boolean keyboard) {
        click(a.findViewById(R.id.tv_add_tag));
        Dialog d = latest();
        EditText et = d.findViewById(R.id.et_tag);
        et.setText(tag);
        // IME_ACTION_DONE goes through the field's editor-action path, the one the keyboard uses,
        // instead of the done icon.
        if (keyboard) et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else click(d.findViewById(R.id.iv_done));
        // The dialog is returned so the caller can check whether it closed, meaning accepted, or
        // stayed open, meaning refused.
        return d;
    }

    @Test
    public void addTagDialogRules() {
        ActivityRichText a = editor(newEntryIntent()).get();
        RecyclerView tags = a.findViewById(R.id.rv_tags);
        // Blank and whitespace-only tags expect the empty-tag toast, and the rest expect the
        // special-character toast. Each refused dialog stays open and has to be dismissed by hand.
        String[] refused = {"", "   ", "my-day", "a/b", "x.y", "#tag", "me&you", "why?"};
        for (String bad : refused) {
            Dialog d = enterTag(a, bad, false);
            assertTrue(bad, d.isShowing());
            assertEquals(a.getString(bad.trim().isEmpty() ? R.string.tag_cant_be_empty : R.string.tag_special_chars),
                    ShadowToast.getTextOfLatestToast());
            d.dismiss();
        }
        // None of the refused tags reached the entry's tag list.
        assertEquals(0, tags.getAdapter().getItemCount());

        assertFalse(enterTag(a, " x ", false).isShowing()); // one letter: taken, trimmed, not suggested later
        assertFalse(enterTag(a, "my day", true).isShowing());
        assertFalse(enterTag(a, "my_day", false).isShowing());
        enterTag(a, "my day", false); // already there
        // " x ", "my day" and "my_day" make three items, and the repeated "my day" added nothing.
        assertEquals(3, tags.getAdapter().getItemCount());
        // The suggestions are compared as a sorted set, so their stored order and any repeats make
        // no difference.
        assertEquals(java.util.Arrays.asList("my day", "my_day"), new ArrayList<>(new java.util.TreeSet<>(LApplication.getTagSuggestions())));

        // the dialog still opens at 10 tags, so an entry can hold 11; then it refuses
        for (int i = 4; i <= 11; i++) enterTag(a, "t" + i, false);
        // Tags t4 to t11 add eight items to the three already there, giving 11.
        assertEquals(11, tags.getAdapter().getItemCount());
        Dialog last = latest();
        click(a.findViewById(R.id.tv_add_tag));
        // At 11 tags the click opens no new dialog: the latest dialog is still the same object,
        // and the limit toast is shown instead.
        assertTrue(last == latest());
        assertEquals(a.getString(R.string.maximum_tag_count_reached), ShadowToast.getTextOfLatestToast());
    }

    /** What the reader sees at each character: bold, italic, strike, text colour, highlight. */
    static List<String> looks(Spanned t) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) {
            // A TreeSet puts each character's marks in a fixed order, so two texts with different
            // span layouts compare equal when they look the same.
            java.util.TreeSet<String> look = new java.util.TreeSet<>();
            // a line break shows no format, and the stored form keeps none on it
            for (CharacterStyle s : t.charAt(i) == '\n' ? new CharacterStyle[0] : t.getSpans(i, i + 1, CharacterStyle.class)) {
                // Zero-length spans cover no character, so they add no mark.
                if (t.getSpanStart(s) == t.getSpanEnd(s)) continue;
                // BOLD_ITALIC sets both bits, so a single span adds both "b" and "i".
                if (s instanceof StyleSpan && (((StyleSpan) s).getStyle() & Typeface.BOLD) != 0) look.add("b");
                if (s instanceof StyleSpan && (((StyleSpan) s).getStyle() & Typeface.ITALIC) != 0) look.add("i");
                if (s instanceof StrikethroughSpan) look.add("s");
                // Colours keep all eight hex digits, alpha included; for example, 0xFF2196F3
                // becomes "fFF2196F3".
                if (s instanceof ForegroundColorSpan) look.add(String.format("f%08X", ((ForegroundColorSpan) s).getForegroundColor()));
                if (s instanceof BackgroundColorSpan) look.add(String.format("h%08X", ((BackgroundColorSpan) s).getBackgroundColor()));
            }
            // Each item is the character followed by its sorted marks, for example "d[b]" for a
            // bold d and "P[]" for a plain P.
            out.add(t.charAt(i) + look.toString());
        }
        return out;
    }

    /**
     * Spans the first occurrence of word, which must be present in t. SPAN_EXCLUSIVE_EXCLUSIVE
     * keeps text inserted at either edge outside the span.
     */
    static void span(SpannableStringBuilder t, String word, Object span) {
        int i = t.toString().indexOf(word);
        t.setSpan(span, i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Test
    public void richTextRoundTrip() {
        // The sample mixes overlapping spans, an italic run across a line break, characters that
        // need escaping in markup, a surrogate pair and an empty line between paragraphs.
        SpannableStringBuilder t = new SpannableStringBuilder("Plain bold both\nnext line <&> \uD83D\uDE00 colour lit\n\nnew para");
        span(t, "bold both", new StyleSpan(Typeface.BOLD));
        span(t, "both\nnext", new StyleSpan(Typeface.ITALIC));
        span(t, "line <&>", new StrikethroughSpan());
        span(t, "colour lit", new ForegroundColorSpan(0xFF2196F3));
        span(t, "lit", new BackgroundColorSpan(0xFFFFEE00));
        span(t, "new", new BackgroundColorSpan(0xFFC8E6C9));
        span(t, "para", new StyleSpan(Typeface.BOLD_ITALIC));

        // written by the editor's save, read back by the editor opening the stored entry
        ActivityRichText w = editor(newEntryIntent()).get();
        ((RichEditText) w.findViewById(R.id.et_rich_text)).setText(t);
        // Saving from the menu writes entry 1 into the empty database, and the idle lets the save
        // finish before the entry is reopened.
        w.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        EditorTest.idle(300);
        // entry_action 2 with entry_id 1 opens the stored entry for editing, the same extras the
        // edit test in EditorTest uses.
        ActivityRichText r = editor(new Intent(RuntimeEnvironment.getApplication(), ActivityRichText.class)
                .putExtra("entry_action", 2).putExtra("entry_id", 1)).get();
        Spanned back = ((RichEditText) r.findViewById(R.id.et_rich_text)).getText();
        // The reopened text starts with a zero-width joiner, so that character is checked and cut
        // off before the looks are compared with the source.
        assertEquals('\u200D', back.charAt(0));
        assertEquals(looks(t), looks((Spanned) back.subSequence(1, back.length())));
    }

    /** The characters that carry a span of this kind; '_' for the others. */
    static String marked(Spanned t, Class<?> kind) {
        StringBuilder out = new StringBuilder();
        // Writes one character per position, so the result lines up with the text character by
        // character.
        for (int i = 0; i < t.length(); i++) out.append(t.getSpans(i, i + 1, kind).length > 0 ? t.charAt(i) : '_');
        return out.toString();
    }

    /** Colour or highlight taken off a selection or the word at the cursor stays on both sides; undo puts it back. */
    @Test
    public void removingAColourKeepsTheRestOfTheRunAndUndoes() {
        RichEditText ed = editor(newEntryIntent()).get().findViewById(R.id.et_rich_text);
        // Each pair holds a FormatOption id and a span of the kind that id removes; the same loop
        // body runs for text colour and for highlight.
        Object[][] kinds = {{206, new ForegroundColorSpan(0xFFFF0000)}, {207, new BackgroundColorSpan(0xFFFFEE00)}};
        for (Object[] kind : kinds) {
            SpannableStringBuilder t = new SpannableStringBuilder("one two three four five six");
            // The whole sentence starts as one run of that span.
            span(t, t.toString(), kind[1]);
            ed.setText(t);
            EditorTest.select(ed, "two");
            // With "two" selected, only that word loses the span.
            ed.removeFormat(new FormatOption((Integer) kind[0], 0, 0));
            ed.setSelection(21); // a bare cursor inside "five"
            // With no selection, the word around the cursor, "five", loses the span.
            ed.removeFormat(new FormatOption((Integer) kind[0], 0, 0));
            // "_" marks the two cleared words; the letters on both sides of each still carry the
            // span.
            assertEquals("one ___ three four_____ six", marked(ed.getText(), kind[1].getClass()));
            // One undo restores "five" only, while "two" stays cleared, so each removal is its own
            // undo step.
            ed.undo();
            assertEquals("one ___ three four five six", marked(ed.getText(), kind[1].getClass()));
        }
    }

    @Test
    public void colourIndexLookups() {
        // Resolving each resource id to a colour and looking that colour up must give back the
        // same index. The loop bound comes from textColorIds, and the highlight and background
        // lists are read at the same indices.
        for (int i = 0; i < FormatOption.textColorIds.length; i++) {
            assertEquals(i, FormatOption.indexOfTextColor(FormatOption.resolveColor(FormatOption.textColorIds[i])));
            assertEquals(i, FormatOption.indexOfHighlightColor(FormatOption.resolveColor(FormatOption.highlightColorIds[i])));
            assertEquals(i, FormatOption.indexOfBgColor(FormatOption.resolveColor(FormatOption.bgColorIds[i])));
        }
        // White is expected at index 7 of the font colour list.
        assertEquals(7, FormatOption.indexOfFontColor(FormatOption.resolveColor(R.color.white)));
        // a colour outside the lists falls back to the last entry, the default, which the spinners hold
        int odd = 0xFF123456;
        assertEquals(FormatOption.textColorIds.length - 1, FormatOption.indexOfTextColor(odd));
        assertEquals(FormatOption.highlightColorIds.length - 1, FormatOption.indexOfHighlightColor(odd));
        assertEquals(FormatOption.fontColorIds.length - 1, FormatOption.indexOfFontColor(odd));
        assertEquals(FormatOption.bgColorIds.length - 1, FormatOption.indexOfBgColor(odd));
    }
}
