/*
 * Stand-in for the MaterialLockView library (com.amnix.materiallockview, not served here): a 3x3
 * pattern lock view. The user draws by dragging across the dots; each cell is taken once, and a
 * cell that the line passes straight over is taken too. The drawn cells reach the listener as a
 * string of one digit per cell, 1-9 row by row (1 2 3 / 4 5 6 / 7 8 9). The listener methods and
 * the view's own a() / a(boolean) carry the short names that the app calls.
 */
package com.amnix.materiallockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialLockView extends View {

    /** One dot of the grid. */
    public static class Cell {
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** How a finished pattern is shown: Correct in green, Wrong in red. */
    public enum DisplayMode {
        Correct, Wrong
    }

    /** Receives the drawing; each method does nothing unless overridden. */
    public static abstract class OnPatternListener {

        /** The user has started a pattern (the first cell is being added). */
        public void a() {
        }

        /** The pattern being shown was wiped by a new touch, or the drawing was cancelled. */
        public void b() {
        }

        /** A cell was added; pattern holds the cells so far, simplePattern their digits. */
        public void a(List<Cell> pattern, String simplePattern) {
        }

        /** The user lifted the finger: pattern is complete. */
        public void b(List<Cell> pattern, String simplePattern) {
        }
    }

    private static final int COLOR_CORRECT = 0xFF4CAF50;
    private static final int COLOR_WRONG = 0xFFF44336;
    private static final int DEFAULT_SIZE_DP = 280;

    private final Cell[][] cells = new Cell[3][3];
    private final boolean[][] selected = new boolean[3][3];
    private final List<Cell> pattern = new ArrayList<>(9);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int regularColor;

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inProgress;
    private boolean stealthMode;
    private boolean tactileFeedback = true;
    private float touchX;
    private float touchY;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                cells[row][column] = new Cell(row, column);
            }
        }
        // Dots and the line being drawn take the theme's main text colour, so they show on a
        // light and on a dark screen alike.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        regularColor = attributes.getColor(0, Color.GRAY);
        attributes.recycle();
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** Clears the pattern shown and goes back to the regular colour. */
    public void a() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                selected[row][column] = false;
            }
        }
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    /** Stealth mode: the path and the chosen dots stay hidden, except for a Wrong pattern. */
    public void a(boolean inStealthMode) {
        stealthMode = inStealthMode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty()) {
                    a();
                    if (listener != null) {
                        listener.b();
                    }
                }
                touchX = event.getX();
                touchY = event.getY();
                addHit(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touchX = event.getX();
                touchY = event.getY();
                addHit(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) {
                        listener.b(new ArrayList<>(pattern), simplePattern());
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    a();
                    if (listener != null) {
                        listener.b();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /** Takes the cell under (x, y), if any and not taken yet, with a skipped cell between. */
    private void addHit(float x, float y) {
        int row = hitIndex(y, getPaddingTop(), cellHeight());
        int column = hitIndex(x, getPaddingLeft(), cellWidth());
        if (row < 0 || column < 0 || selected[row][column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int rowStep = row - last.row;
            int columnStep = column - last.column;
            if (rowStep % 2 == 0 && columnStep % 2 == 0) {
                int middleRow = last.row + rowStep / 2;
                int middleColumn = last.column + columnStep / 2;
                if (!selected[middleRow][middleColumn]) {
                    addCell(cells[middleRow][middleColumn]);
                }
            }
        }
        addCell(cells[row][column]);
    }

    private void addCell(Cell cell) {
        if (!inProgress) {
            inProgress = true;
            displayMode = DisplayMode.Correct;
            if (listener != null) {
                listener.a();
            }
        }
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (listener != null) {
            listener.a(new ArrayList<>(pattern), simplePattern());
        }
    }

    /** The row or column whose hit area holds the coordinate, or -1 outside every hit area. */
    private static int hitIndex(float coordinate, float start, float cellSize) {
        int index = (int) ((coordinate - start) / cellSize);
        if (coordinate < start || index > 2) {
            return -1;
        }
        float centre = start + cellSize * (index + 0.5f);
        return Math.abs(coordinate - centre) <= cellSize * 0.35f ? index : -1;
    }

    private String simplePattern() {
        StringBuilder digits = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            digits.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return digits.toString();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centreX(Cell cell) {
        return getPaddingLeft() + cellWidth() * (cell.column + 0.5f);
    }

    private float centreY(Cell cell) {
        return getPaddingTop() + cellHeight() * (cell.row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = Math.min(cellWidth(), cellHeight());
        float dotRadius = cellSize * 0.08f;
        boolean showPattern = !stealthMode || displayMode == DisplayMode.Wrong;
        int patternColor = inProgress ? regularColor
                : (displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT);

        if (showPattern && !pattern.isEmpty()) {
            pathPaint.setColor(patternColor);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(dotRadius);
            Cell previous = null;
            for (Cell cell : pattern) {
                if (previous != null) {
                    canvas.drawLine(centreX(previous), centreY(previous), centreX(cell), centreY(cell), pathPaint);
                }
                previous = cell;
            }
            if (inProgress) {
                canvas.drawLine(centreX(previous), centreY(previous), touchX, touchY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                Cell cell = cells[row][column];
                boolean chosen = showPattern && selected[row][column];
                dotPaint.setColor(chosen ? patternColor : regularColor);
                canvas.drawCircle(centreX(cell), centreY(cell), chosen ? dotRadius * 2 : dotRadius, dotPaint);
            }
        }
    }
}
