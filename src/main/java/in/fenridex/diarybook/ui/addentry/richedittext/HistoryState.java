package in.fenridex.diarybook.ui.addentry.richedittext;

import android.text.SpannableStringBuilder;

/**
 * One undo or redo snapshot of RichEditText: a copy of the text with its spans and the cursor
 * position to restore with it.
 */
public class HistoryState {

    private int selection;
    private SpannableStringBuilder text;

    public HistoryState(int selection, SpannableStringBuilder text) {
        this.selection = selection;
        this.text = text;
    }

    public int getSelection() {
        return selection;
    }

    public SpannableStringBuilder getText() {
        return text;
    }
}
