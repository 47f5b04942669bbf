package in.fenridex.diarybook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import in.fenridex.dairybook.R;

/**
 * A read-only text view with the editor's ruled lines (see RichEditText), shown unless the
 * "show_lines" preference turns them off.
 */
public class LineTextView extends AppCompatTextView {

    /**
     * Subtracted from the extra height of each enlarged row when drawing the ruled lines.
     */
    private int lineGap;
    private final Rect lineRect;
    private final Paint linePaint;
    private final boolean showLines;

    public LineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showLines = prefs.getBoolean("show_lines", true);

        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Theme mode 1 uses the day line colour; every other mode uses the night colour.
        if (LApplication.getThemeMode() == 1)
            linePaint.setColor(ContextCompat.getColor(context, R.color.grey_dark));
        else
            linePaint.setColor(ContextCompat.getColor(context, R.color.grey_dark_night));
    }

    public void setLineGap(int gap) {
        this.lineGap = gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showLines) {
            super.onDraw(canvas);
            return;
        }

        // Rules enough rows to fill the view, even past the text.
        int lineHeight = getLineHeight();
        int totalLines = getHeight() / lineHeight;
        if (getLineCount() > totalLines)
            totalLines = getLineCount();

        int baseline = getLineBounds(0, lineRect);

        for (int i = 0; i < totalLines; i++) {
            // A row with a size span moves this and the later rules down, as in RichEditText.
            if (i < getLineCount() && getText() instanceof Spanned) {
                RelativeSizeSpan[] spans = ((Spanned) getText()).getSpans(getLayout().getLineStart(i),
                        getLayout().getLineEnd(i), RelativeSizeSpan.class);
                if (spans.length > 0) {
                    float gap = spans[0].getSizeChange() * lineHeight - lineHeight;
                    if (i > 0)
                        baseline += (gap - lineGap);
                    else
                        baseline += 4;
                }
            }
            // Each rule sits 4 px below its row's baseline.
            canvas.drawLine(lineRect.left, 4 + baseline, lineRect.right, 4 + baseline, linePaint);
            baseline += lineHeight;
        }
        // Text is drawn after the rules, so it lies on top of them.
        super.onDraw(canvas);
    }
}
