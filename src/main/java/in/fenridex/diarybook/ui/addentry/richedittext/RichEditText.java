/*
 * An EditText that applies and removes character spans for bold, italic, strikethrough, larger
 * size, text colour and highlight. It keeps a bounded undo/redo history of spanned text snapshots
 * and can paint ruled lines behind the text. It registers itself as its own TextWatcher:
 * beforeTextChanged records snapshots, afterTextChanged marks the text as edited, and
 * onSelectionChanged stores the selection that setFormat and removeFormat act on and reports the
 * spans under it to the FormatListener. Edits the view makes itself go through setText, so the
 * applyingHistory, skipHistory and formatChanged flags tell the watcher which changes to record
 * and when to clear redo. setCallback must be called before any change that pushes or pops
 * history, because those paths call the listener without a null check.
 */
package in.fenridex.diarybook.ui.addentry.richedittext;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.LApplication;

import java.text.BreakIterator;
import java.util.ArrayList;

public class RichEditText extends AppCompatEditText implements TextWatcher,ActionMode.Callback {

    private static final String LOG_TAG = RichEditText.class.getSimpleName();


    /**
     * setFormat applies largeTextScale for type 204, and onSelectionChanged reports size value 1
     * only for spans whose scale equals it exactly.
     */
    private final float smallTextScale = 0.7f;
    private final float largeTextScale = 1.25f;
    /**
     * Time the last change finished; beforeTextChanged records nothing for a change that starts
     * within 200 ms of it.
     */
    private long lastEditTime = SystemClock.elapsedRealtime();
    /**
     * Set after a span change so that the next recorded change clears the redo stack.
     */
    private boolean formatChanged;

    /**
     * Set when the view calls setText itself, so the next beforeTextChanged that passes the time
     * check takes no undo snapshot.
     */
    private boolean skipHistory;
    /**
     * This class only sets the flag; it is public so callers can read and reset it.
     */
    public boolean textEdited;
    /**
     * A caller sets this before a programmatic change; afterTextChanged consumes it once and
     * leaves textEdited untouched for that change.
     */
    public boolean suppressChange;

    /**
     * True while undo or redo restores a snapshot. It blocks recording in beforeTextChanged and is
     * cleared by the next onSelectionChanged, which then skips the format report.
     */
    private boolean applyingHistory;


    /**
     * Line settings and the text watcher are set up only in this constructor. The three-argument
     * constructor leaves showLines false and registers no watcher, so a view built that way
     * records no history.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Read once, so a later change to the preference only affects newly created views.
        showLines = prefs.getBoolean("show_lines", true);

        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Theme mode 1 picks grey_dark for the rules; any other mode picks grey_dark_night.
        if(LApplication.getThemeMode()==1)
            linePaint.setColor(ContextCompat.getColor(context,R.color.grey_dark));
        else
            linePaint.setColor(ContextCompat.getColor(context,R.color.grey_dark_night));

        addTextChangedListener(this);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
    }

    /**
     * onHistoryChanged and onHistoryEmptied take true for the undo stack and false for redo.
     * onFormatStateChanged receives the formats under the selection, keyed by toolbar view ID.
     */
    public interface FormatListener {
        void onHistoryChanged(boolean undo);

        void onHistoryEmptied(boolean undo);

        void onFormatStateChanged(boolean changeable,
                                  SparseArray<FormatOption> formats);
    }

    private boolean selectionSeen;
    private FormatListener listener;

    /**
     * Copy of the current selection, updated in onSelectionChanged. Formatting, removal and
     * history snapshots read these fields rather than asking the view.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Holds the copy last converted by getHtmlText.
     */
    private SpannableStringBuilder htmlSource;

    private ArrayList<HistoryState> undoStack;
    private ArrayList<HistoryState> redoStack;

    /**
     * Removes and returns the newest entry. It throws on an empty list, so callers check the size
     * first.
     */
    private HistoryState popState(ArrayList<HistoryState> stack) {
        HistoryState state = stack.get(stack.size() - 1);
        stack.remove(stack.size() - 1);
        return state;
    }

    /**
     * selectionEnd is read before setText because setText can move the cursor and rewrite
     * selectionEnd through onSelectionChanged. Undo and redo set selectionEnd to the snapshot's
     * selection just before calling this.
     */
    private void applyText(Spannable text) {
        int selection = selectionEnd;
        setText(text);
        setSelection(selection);
    }

    private void pushUndo(HistoryState state) {
        pushState(undoStack, state);
        listener.onHistoryChanged(true);
    }

    /**
     * The oldest entry is dropped only once the list already holds more than 10, so the list
     * settles at 11. Pushing onto 11 entries removes index 0 and then adds, leaving 11.
     */
    private void pushState(ArrayList<HistoryState> stack,
                           HistoryState state) {
        if (stack.size() > 10)
            stack.remove(0);

        // Appends to the end, which is the top that popState reads.
        stack.add(stack.size(), state);
    }
    private void pushRedo(HistoryState state) {
        pushState(redoStack, state);
        listener.onHistoryChanged(false);
    }

    /**
     * Tells the listener once the last undo entry has been taken.
     */
    private HistoryState popUndo() {
        HistoryState state = popState(undoStack);
        if (undoStack.size() == 0)
            listener.onHistoryEmptied(true);
        return state;
    }

    private HistoryState popRedo() {
        HistoryState state = popState(redoStack);
        if (redoStack.size() == 0)
            listener.onHistoryEmptied(false);
        return state;
    }

    /**
     * Returns the next word boundary after selectionStart, or BreakIterator.DONE (-1) when
     * selectionStart is at the end of the text. Callers check for DONE.
     */
    private int getWordEnd() {
        BreakIterator wordBoundary = BreakIterator.getWordInstance();
        String text = getText().toString();
        wordBoundary.setText(text);


        return wordBoundary.following(selectionStart);
    }

    /**
     * Finds where the caret's word begins, then moves one further left to take in the separator
     * before it. In "hello world" with the caret at 8, offset 7 is not a boundary, preceding(7)
     * gives 6, and the decrement yields 5. With the caret at 3, preceding(2) gives 0, which stays
     * 0 because it is not above 1.
     */
    private int getWordStart() {
        if(selectionStart==0)
            return 0;
        BreakIterator wordBoundary = BreakIterator.getWordInstance();
        String text = getText().toString();
        wordBoundary.setText(text);
        int wordStart;
        if (wordBoundary.isBoundary(selectionStart - 1)) // selection start is at word start
            wordStart = selectionStart;
        else
            wordStart = wordBoundary.preceding(selectionStart - 1);
        if(wordStart>1)
            wordStart--;
        return wordStart;
    }

    /**
     * Saves the current text and selection as a redo step, then restores the newest undo snapshot.
     * applyingHistory keeps the resulting setText from being recorded as a new edit.
     */
    public void undo() {
        if (undoStack.size() == 0)
            return;
        applyingHistory = true;
        HistoryState state = popUndo();
        // The snapshot is copied into a new builder, so later edits to the live Editable do not
        // change the stored state.
        HistoryState redoState = new HistoryState(selectionEnd,
                new SpannableStringBuilder(getText()));
        pushRedo(redoState);
        selectionEnd = state.getSelection();
        applyText(state.getText());

    }

    /**
     * Mirror of undo: the current text goes onto the undo stack and the newest redo snapshot is
     * shown. pushUndo does not clear redo here, so any further redo steps remain.
     */
    public void redo() {
        if (redoStack.size() == 0)
            return;
        applyingHistory = true;
        HistoryState state = popRedo();
        HistoryState undoState = new HistoryState(selectionEnd,
                new SpannableStringBuilder(getText()));
        pushUndo(undoState);
        selectionEnd = state.getSelection();
        applyText(state.getText());
    }

    /**
     * Applies the span kind chosen by option.getType() to the selection, or to the word around a
     * caret, after saving an undo snapshot. For types 206 and 207, the option's value must be an
     * index into textColorIds or highlightColorIds.
     */
    public void setFormat(FormatOption option) {
        try {
            Spannable spannable = getText();
            SpannableStringBuilder undoString = new SpannableStringBuilder(
                    getText()
            );
            // Empty text takes no snapshot, so formatting an empty field adds no undo step.
            if (getText().toString().length() != 0)
                pushUndo(new HistoryState(selectionEnd, undoString));
            CharacterStyle span = null;
            switch (option.getType()) {
                case 200:
                    span = new StyleSpan(Typeface.BOLD);
                    break;
                case 201:
                    span = new StyleSpan(Typeface.ITALIC);
                    break;
                case 203:
                    span = new StrikethroughSpan();
                    break;
                case 204:
                    span = new RelativeSizeSpan(largeTextScale);
                    break;
                case 206:
                    span = new ForegroundColorSpan(getResources().
                            getColor(FormatOption.textColorIds[option.getValue()]));
                    break;
                case 207:
                    span = new BackgroundColorSpan(getResources().
                            getColor(FormatOption.highlightColorIds[option.getValue()]));
                    break;
            }

            int size = this.selectionEnd - this.selectionStart;
            if (size == 0) {
                // A caret at 0 formats from 0 to the first word boundary. In empty text, following
                // returns DONE (-1), which is clamped to 0, so the span covers nothing.
                if (this.selectionStart == 0) {
                    int wordEnd;
                    BreakIterator wordBoundary = BreakIterator.getWordInstance();
                    String text = getText().toString();
                    wordBoundary.setText(text);

                    wordEnd = wordBoundary.following(selectionStart);
                    if (wordEnd < 0)
                        wordEnd = 0;
                    // Inclusive at both ends, so text typed right before or after the word takes
                    // the format too.
                    spannable.setSpan(span, this.selectionStart,
                            wordEnd,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    // The span starts at the boundary before the caret's word and ends at the next
                    // boundary after the caret. In "hello world" with the caret at 11, offset 10
                    // is not a boundary, so wordStart is preceding(10) = 6. following(11) is DONE,
                    // so following(10) gives 11, and "world" is formatted. With the caret right
                    // after a space, the boundary test is true and wordStart is one before the
                    // caret.
                    int wordStart, wordEnd;
                    BreakIterator wordBoundary = BreakIterator.getWordInstance();
                    String text = getText().toString();
                    wordBoundary.setText(text);
                    if (wordBoundary.isBoundary(selectionStart - 1)) // selection start is at word start
                        wordStart = selectionStart - 1;
                    else
                        wordStart = wordBoundary.preceding(selectionStart - 1);
                    wordEnd = wordBoundary.following(selectionStart);
                    if (BreakIterator.DONE == wordEnd)
                        wordEnd = wordBoundary.following(selectionStart - 1);
                    spannable.setSpan(span, wordStart, wordEnd,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

            } else {
                // A selected range gets a span that grows when text is inserted at its start but
                // not at its end.
                spannable.setSpan(span, this.selectionStart, this.selectionEnd,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            {
                formatChanged = true;
                skipHistory = true; // since format span change triggers beforeTextChanged
            }

            // Saved first because setText can reset the selection fields through
            // onSelectionChanged.
            int selStart = this.selectionStart, selEnd = this.selectionEnd;
            setText(spannable);
            // A highlight leaves a caret at the selection end; every other format restores the
            // whole selection.
            if (207 == option.getType()) {
                setSelection(selEnd);
            } else {
                setSelection(selStart, selEnd);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Takes the chosen span kind off the selection, or off the caret's word. Each matching span is
     * removed and re-added only over the parts outside that region.
     */
    public void removeFormat(FormatOption option) {
        try {
            Spannable spannable = getText();
            // The snapshot is the text before the removal, as in setFormat.
            if (getText().toString().length() != 0)
                pushUndo(new HistoryState(selectionEnd, new SpannableStringBuilder(getText())));
            // Spans are gathered into an array before any removal, so removing and re-adding spans
            // does not disturb the loop.
            for (Object o : getText().getSpans(selectionStart, selectionEnd,
                    Object.class)) {
                if (o instanceof StyleSpan) {
                    StyleSpan span = (StyleSpan) o;
                    if (200 == option.getType()
                            && Typeface.BOLD == span.getStyle()) {
                        // Range case: the kept parts are [start, selectionStart) and
                        // [selectionEnd, end). Bold 0..10 with selection 3..6 is removed and
                        // re-added as 0..3 and 6..10. A bold span 4..5 inside the selection is
                        // clamped to 3..6, so nothing is re-added.
                        int start = spannable.getSpanStart(span);
                        int end = spannable.getSpanEnd(span);
                        spannable.removeSpan(span);
                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        new StyleSpan(Typeface.BOLD), start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(
                                        new StyleSpan(Typeface.BOLD),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            // Caret case: the kept parts lie before getWordStart and after
                            // getWordEnd. With bold over all of "hello world" and the caret at 8,
                            // wordStart is 5 and wordEnd is 11, so 0..5 is re-bolded and " world"
                            // loses bold.
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), wordEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Leaves the span loop, so a caret splits only the first matching span
                            // found.
                            break;
                        }
                    }
                    // Checked separately because one StyleSpan class carries both bold and italic;
                    // only the style that matches the option type is touched.
                    if (201 == option.getType()
                            && Typeface.ITALIC == span.getStyle()) {
                        int start = spannable.getSpanStart(span);
                        int end = spannable.getSpanEnd(span);
                        spannable.removeSpan(span);

                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        new StyleSpan(Typeface.ITALIC), start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(
                                        new StyleSpan(Typeface.ITALIC),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC), start,
                                        wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new StyleSpan(Typeface.ITALIC), wordEnd,
                                        end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }

                    }
                } else if (o instanceof RelativeSizeSpan) {
                    if (204 == option.getType()) {
                        int start = spannable.getSpanStart(o);
                        int end = spannable.getSpanEnd(o);
                        // The original scale is reused for the kept parts, so a RelativeSizeSpan
                        // of any scale is split this way, not only the large one.
                        float size = ((RelativeSizeSpan) o).getSizeChange();
                        spannable.removeSpan(o);

                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        new RelativeSizeSpan(size), start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(new RelativeSizeSpan(size),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(new RelativeSizeSpan(size), start,
                                        wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new RelativeSizeSpan(size), wordEnd,
                                        end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }

                    }
                } else if (o instanceof ForegroundColorSpan) {
                    // Colour spans are split whatever their colour, because only the option type
                    // is compared, never its value.
                    if (206 == option.getType()) {
                        int start = spannable.getSpanStart(o);
                        int end = spannable.getSpanEnd(o);
                        // The removed colour object itself is re-attached before the selection and
                        // a copy of it after, so both kept parts keep their colour.
                        ForegroundColorSpan span = (ForegroundColorSpan)o;
                        spannable.removeSpan(span);

                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        span, start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(new ForegroundColorSpan(span.getForegroundColor()),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(span, start,
                                        wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new ForegroundColorSpan(span.getForegroundColor()), wordEnd,
                                        end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }
                    }
                } else if (o instanceof BackgroundColorSpan) {
                    // Highlight spans are likewise split without comparing the colour to the
                    // option's value.
                    if (207 == option.getType()) {
                        int start = spannable.getSpanStart(o);
                        int end = spannable.getSpanEnd(o);
                        BackgroundColorSpan span = (BackgroundColorSpan)o;
                        spannable.removeSpan(span);

                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        span, start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(span, start,
                                        wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()), wordEnd,
                                        end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }
                    }
                } else if (o instanceof StrikethroughSpan) {
                    if (203 == option.getType()) {
                        int start = spannable.getSpanStart(o);
                        int end = spannable.getSpanEnd(o);
                        spannable.removeSpan(o);
                        if (this.selectionEnd != this.selectionStart) {
                            if (start > this.selectionStart)
                                start = this.selectionStart;
                            if (end < this.selectionEnd)
                                end = this.selectionEnd;
                            if (start != this.selectionStart)
                                spannable.setSpan(
                                        new StrikethroughSpan(), start,
                                        this.selectionStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (end != this.selectionEnd)
                                spannable.setSpan(new StrikethroughSpan(),
                                        this.selectionEnd, end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart)
                                spannable.setSpan(new StrikethroughSpan(), start,
                                        wordStart,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            int wordEnd = getWordEnd();

                            if (BreakIterator.DONE != wordEnd && wordEnd < end)
                                spannable.setSpan(new StrikethroughSpan(), wordEnd,
                                        end,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }

                    }
                }

            }

            {
                // Makes the next recorded change clear the redo stack; the snapshot is taken above.
                formatChanged = true;
                skipHistory = true;
            }
            int selStart = this.selectionStart, selEnd = this.selectionEnd;
            setText(spannable);
            setSelection(selStart, selEnd);
        } catch (Exception e) {

        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.d(LOG_TAG, "onPrepareActionMode: ");
        return true;
    }

    /**
     * Returning false leaves each menu item unhandled by this callback.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d(LOG_TAG, "onDestroyActionMode: ");
    }

    /**
     * suppressChange exempts exactly one change from marking the text as edited. lastEditTime is
     * stamped on every change and feeds the 200 ms window in beforeTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (suppressChange)
            suppressChange = false;
        else
            textEdited = true;
        lastEditTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

        // A change starting within 200 ms of the last finished one joins the previous undo step:
        // keys typed 150 ms apart add no snapshot. The flags below stay set until a later change
        // passes this check.
        if ((SystemClock.elapsedRealtime() - lastEditTime) < 200)
            return;

        // Records the text as it was before this change, with start + count (the end of the
        // replaced range) as the cursor position to restore. A fresh edit makes the redo history
        // stale, so redo is cleared.
        if (!applyingHistory && !skipHistory) {
            SpannableStringBuilder undoString = new SpannableStringBuilder(s);
            pushUndo(new HistoryState(start + count, undoString));
            redoStack.clear();
            listener.onHistoryEmptied(false);
        }
        // setFormat and removeFormat already pushed their own snapshot, so only the redo stack is
        // cleared here.
        if (formatChanged) {
            redoStack.clear();
            listener.onHistoryEmptied(false);
        }

        formatChanged = false;
        skipHistory = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // setLineSpacing acts only when a value differs, so switching to 0 and 1 and back makes
        // TextView apply the spacing again after each change. When the spacing already is 0 and 1,
        // neither call changes anything.
        float spacingAdd = getLineSpacingExtra();
        float spacingMultiplier = getLineSpacingMultiplier();
        setLineSpacing(0, 1);
        setLineSpacing(spacingAdd, spacingMultiplier);
    }

    /**
     * Keeps the selection fields current and tells the listener which formats cover the selection,
     * unless the change came from restoring history.
     */
    @Override
    protected void onSelectionChanged(int start, int end) {
        selectionSeen = true;
        selectionStart = start;
        selectionEnd = end;

        // Clearing the flag here means only the first selection change after undo or redo goes
        // unreported.
        if (applyingHistory) {
            applyingHistory = false;
            return;
        }

        Spannable text = getText();
        FormatOption format;
        SparseArray<FormatOption> formats = new SparseArray<FormatOption>();
        // A later span of the same kind overwrites an earlier one under the same view ID, so each
        // toolbar button gets at most one entry.
        for (Object o : text.getSpans(selectionStart, selectionEnd,
                Object.class)) {
            if (o instanceof StyleSpan) {
                StyleSpan span = (StyleSpan) o;
                if (Typeface.BOLD == span.getStyle()) {
                    format = new FormatOption(200, 0,R.id.iv_bold);
                    formats.put(R.id.iv_bold, format);
                } else if (Typeface.ITALIC == span.getStyle()) {
                    format = new FormatOption(201, 0,R.id.iv_italic);
                    formats.put(R.id.iv_italic, format);
                }
            } else if (o instanceof RelativeSizeSpan) {
                float size = ((RelativeSizeSpan) o).getSizeChange();
                // Exact float comparison: only spans made with largeTextScale report value 1; any
                // other scale reports 0.
                format = largeTextScale == size ? new FormatOption(
                        204, 1,R.id.iv_font_size) : new FormatOption(204,
                        0,R.id.iv_font_size);
                formats.put(R.id.iv_font_size, format);
            } else if (o instanceof ForegroundColorSpan) {
                ForegroundColorSpan span = (ForegroundColorSpan) o;
                // The value here is the resolved colour int, not a palette index; the FormatOption
                // indexOf methods map it back to a palette position.
                format = new FormatOption(206,
                        span.getForegroundColor(),R.id.iv_font_color);
                formats.put(R.id.iv_font_color, format);
            } else if (o instanceof BackgroundColorSpan) {
                BackgroundColorSpan span = (BackgroundColorSpan) o;
                format = new FormatOption(207,
                        span.getBackgroundColor(),R.id.iv_bg_color);
                formats.put(R.id.iv_bg_color, format);
            } else if (o instanceof StrikethroughSpan) {
                format = new FormatOption(203, 0,R.id.iv_strike);
                formats.put(R.id.iv_strike, format);
            }
        }
        if (listener != null)
            listener.onFormatStateChanged(true, formats);
    }

    /**
     * Passes a copy of the current spanned text, kept in htmlSource, to RichTextConverter.
     */
    public String getHtmlText() {
        htmlSource = new SpannableStringBuilder(getText());
        return RichTextConverter.toHtml(htmlSource);
    }

    /**
     * Returns the plain characters without any spans.
     */
    public String getStringText()
    {
        return super.getText().toString();
    }

    public void setCallback(FormatListener listener) {
        this.listener = listener;
    }

    /**
     * Pixels subtracted from an enlarged line's extra height when shifting the rules; set through
     * setLineGap.
     */
    private int lineGap;
    private Rect lineRect;
    private Paint linePaint;
    private boolean showLines;


    @Override
    protected void onDraw(Canvas canvas) {

        if (!showLines) {
            super.onDraw(canvas);
            return;
        }

        int lineHeight = getLineHeight();
        // Rules fill the whole view even past the text: a height of 600 with lineHeight 50 gives
        // 12 rules, raised to the line count when the text has more lines.
        int totalLines = getHeight() / lineHeight;
        if (getLineCount() > totalLines)
            totalLines = getLineCount();

        // Baseline of the first line; the call also fills lineRect, whose left and right edges
        // bound every rule.
        int baseline = getLineBounds(0, lineRect);

        for (int i = 0; i < totalLines; i++) {
            try {
                Spannable text = getText();
                Object[] spans = text.
                        getSpans(getLayout().getLineStart(i), getLayout().getLineEnd(i), RelativeSizeSpan.class);
                // A line holding a RelativeSizeSpan is taller, so later rules move down by the
                // extra height minus lineGap. Scale 1.25 with lineHeight 50 gives a gap of 12.5;
                // with lineGap 0, the int baseline grows by 12 after truncation. The first line
                // instead shifts by a fixed 4.
                if (spans.length > 0) {
                    float gap = ((RelativeSizeSpan) spans[0]).getSizeChange() * lineHeight -
                            lineHeight;

                    if (i > 0)
                        baseline += (gap - this.lineGap);
                    else
                        baseline += 4;
                }
            } catch (Exception e) {

            }
            // Each rule sits 4 px below its baseline. A failed span lookup above only skips the
            // shift, not the rule.
            canvas.drawLine(lineRect.left, 4 + baseline, lineRect.right,
                    4 + baseline, linePaint);
            baseline += lineHeight;

        }
        // Drawn after the rules, so the text paints over them.
        super.onDraw(canvas);

    }

    /**
     * Takes effect at the next onDraw.
     */
    public void setLineGap(int gap) {
        this.lineGap = gap;
    }


}
