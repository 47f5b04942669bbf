package in.fenridex.diarybook.adapter;

import android.content.Context;

/**
 * Text colours of the editor; the last colour is the default (no colour span).
 */
public class FontColorAdapter extends ColorSwatchAdapter {

    public FontColorAdapter(Context context, Integer[] colorIds) {
        super(context, colorIds);
    }
}
