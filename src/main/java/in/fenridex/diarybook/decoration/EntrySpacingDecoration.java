package in.fenridex.diarybook.decoration;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.diarybook.adapter.EntryAdapter;

/**
 * Spacing of the entry list: a gap between rows, more room above each month header, and room
 * under the last row so the add button does not cover it. On wide screens (landscape, tablets)
 * the rows are kept to a readable width in the middle. The sizes are taken from the configuration
 * when the decoration is built, so the lists build a new one after a configuration change.
 */
public class EntrySpacingDecoration extends RecyclerView.ItemDecoration {

    private static final int MAX_CONTENT_WIDTH_DP = 600;

    private final EntryAdapter adapter;
    private final int sideMargin;
    private final int entryGap;
    private final int headerGap;
    private final int bottomSpace;

    public EntrySpacingDecoration(EntryAdapter adapter) {
        this.adapter = adapter;
        Configuration configuration = adapter.getContext().getResources().getConfiguration();
        float density = adapter.getContext().getResources().getDisplayMetrics().density;
        int sideDp = 8;
        if (configuration.screenWidthDp > MAX_CONTENT_WIDTH_DP) {
            sideDp = (configuration.screenWidthDp - MAX_CONTENT_WIDTH_DP) / 2;
        }
        sideMargin = (int) (sideDp * density);
        entryGap = (int) (4 * density);
        headerGap = (int) (16 * density);
        bottomSpace = (int) (88 * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int top;
        if (adapter.isHeader(position)) {
            top = position == 0 ? entryGap : headerGap;
        } else {
            top = entryGap;
        }
        int bottom = position == state.getItemCount() - 1 ? bottomSpace : 0;
        outRect.set(sideMargin, top, sideMargin, bottom);
    }
}
