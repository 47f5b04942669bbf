package in.fenridex.diarybook.adapter;

import android.content.Context;

/**
 * Highlight colours of the editor; the last colour is the default (no highlight span).
 */
public class BgColorAdapter extends ColorSwatchAdapter {

    public BgColorAdapter(Context context, Integer[] colorIds) {
        super(context, colorIds);
    }
}
