/*
 * Draws a horizontal line in a gap that it reserves below each row. getItemOffsets adds height
 * pixels under every child, and onDraw paints a rectangle of that height into the gap, inset by
 * the parent's padding plus the extra padding. Builder turns resource ids into pixel sizes and a
 * colour value. A setter that is never called leaves its field at 0, so without setHeight no gap
 * is reserved and no line is drawn.
 */
package in.fenridex.diarybook.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A line of the given height and colour under every row but the last, inset on both sides by the
 * padding. Built with {@link Builder} from resource ids.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int height;
    private final int padding;
    private final Paint paint = new Paint();

    private DividerDecoration(int height, int padding, int color) {
        this.height = height;
        this.padding = padding;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is reserved under the last row too, even though onDraw leaves it blank there.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The horizontal inset is the same on both sides. For example, with parent padding 16 px
        // and padding 8 px on a 400 px wide list, the line runs from 24 to 376.
        int left = parent.getPaddingLeft() + padding;
        int right = parent.getWidth() - parent.getPaddingRight() - padding;
        // The position of the last item comes from the adapter count in state, not from the child
        // count, because only the attached rows are children. For example, 20 items give 19 even
        // when only 6 rows are on screen.
        int lastPosition = state.getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == lastPosition) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin puts the line below the row's margin, and the rounded translationY
            // keeps it attached to a row that is moving during an item animation.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private int height;
        private int padding;
        private int color;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setHeight(@DimenRes int heightRes) {
            height = context.getResources().getDimensionPixelSize(heightRes);
            return this;
        }

        public Builder setPadding(@DimenRes int paddingRes) {
            padding = context.getResources().getDimensionPixelSize(paddingRes);
            return this;
        }

        public Builder setColor(@ColorRes int colorRes) {
            color = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public DividerDecoration build() {
            return new DividerDecoration(height, padding, color);
        }
    }
}
