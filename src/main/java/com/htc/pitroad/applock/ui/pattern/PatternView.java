package com.htc.pitroad.applock.ui.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins with one stroke. When the finger lifts, the cells drawn
 * are handed to the PatternListener in the order they were joined.
 */
public class PatternView extends View {

    /**
     * Correct draws the pattern in the regular color, Wrong in the error color.
     */
    public enum DisplayMode {
        Correct,
        Wrong
    }

    /**
     * One dot of the grid. There are exactly nine, shared by every view, so two cells at the same
     * place are the same object.
     */
    public static class PatternCell {
        private static final PatternCell[][] CELLS = new PatternCell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new PatternCell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static PatternCell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<PatternCell> pattern);

        void onPatternDetected(List<PatternCell> pattern);
    }

    private static final int DEFAULT_REGULAR_COLOR = Color.WHITE;
    private static final int DEFAULT_ERROR_COLOR = Color.parseColor("#FF5252");

    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>(9);
    private final boolean[][] selected = new boolean[3][3];

    private PatternListener listener = null;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealthMode = false;
    private boolean drawing = false;
    private boolean patternComplete = false;

    private int regularColor = DEFAULT_REGULAR_COLOR;
    private int errorColor = DEFAULT_ERROR_COLOR;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final float dotRadius;
    private final float selectedDotRadius;
    private final int defaultSize;

    private float cellWidth = 0;
    private float cellHeight = 0;
    private float touchX = -1;
    private float touchY = -1;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dotRadius = dp(5);
        selectedDotRadius = dp(10);
        defaultSize = (int) dp(280);

        dotPaint.setStyle(Paint.Style.FILL);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(4));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        setClickable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setRegularPatternColor(int color) {
        regularColor = color;
        invalidate();
    }

    public void setErrorPatternColor(int color) {
        errorColor = color;
        invalidate();
    }

    /**
     * In stealth mode the joined dots and the lines between them are not drawn, so the pattern
     * can't be read off the screen.
     */
    public void setStealthMode(boolean enabled) {
        stealthMode = enabled;
        invalidate();
    }

    public void setPatternMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * True once a drawn pattern has been handed over on finger lift, until it is cleared.
     */
    public boolean isPatternComplete() {
        return patternComplete;
    }

    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                selected[row][column] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        drawing = false;
        patternComplete = false;
        invalidate();
    }

    /**
     * Shows the outcome of the pattern check: 1 for a match, 2 for a mismatch.
     */
    public void handleRedirect(int redirectId) {
        showStatus(redirectId);
    }

    /**
     * A status can be shown only over a pattern that is on the view.
     */
    public boolean canShowStatus() {
        return !pattern.isEmpty();
    }

    /**
     * 1 shows the pattern as correct, 2 as wrong; other values change nothing.
     */
    public void showStatus(int state) {
        if (state == 1) {
            setPatternMode(DisplayMode.Correct);
        } else if (state == 2) {
            setPatternMode(DisplayMode.Wrong);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // The grid is square, so the smaller side decides unless a side is fixed by the parent.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int size = Math.min(width, height);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = size;
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = size;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth + cellWidth / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight + cellHeight / 2f;
    }

    /**
     * The cell whose dot is within a third of a cell from the point, or null.
     */
    private PatternCell findCell(float x, float y) {
        float hitRadius = Math.min(cellWidth, cellHeight) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return PatternCell.of(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(PatternCell cell) {
        if (!pattern.isEmpty()) {
            // A stroke that jumps over a dot in a straight line joins that dot as well.
            PatternCell last = pattern.get(pattern.size() - 1);
            int rowDiff = cell.getRow() - last.getRow();
            int columnDiff = cell.getColumn() - last.getColumn();
            if ((Math.abs(rowDiff) == 2 || rowDiff == 0) && (Math.abs(columnDiff) == 2 || columnDiff == 0)) {
                int middleRow = last.getRow() + rowDiff / 2;
                int middleColumn = last.getColumn() + columnDiff / 2;
                if (!selected[middleRow][middleColumn]) {
                    selectCell(PatternCell.of(middleRow, middleColumn));
                }
            }
        }
        selectCell(cell);
    }

    private void selectCell(PatternCell cell) {
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(Collections.unmodifiableList(new ArrayList<PatternCell>(pattern)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        PatternCell cell;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                touchX = x;
                touchY = y;
                if (listener != null) {
                    listener.onPatternStart();
                }
                cell = findCell(x, y);
                if (cell != null) {
                    addCell(cell);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return true;
                }
                // Historical points are checked too, so a quick stroke does not skip a dot.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    cell = findCell(event.getHistoricalX(i), event.getHistoricalY(i));
                    if (cell != null && !selected[cell.getRow()][cell.getColumn()]) {
                        addCell(cell);
                    }
                }
                cell = findCell(x, y);
                if (cell != null && !selected[cell.getRow()][cell.getColumn()]) {
                    addCell(cell);
                }
                touchX = x;
                touchY = y;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return true;
                }
                drawing = false;
                if (!pattern.isEmpty()) {
                    patternComplete = true;
                    if (listener != null) {
                        listener.onPatternDetected(Collections.unmodifiableList(new ArrayList<PatternCell>(pattern)));
                    }
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int color = displayMode == DisplayMode.Wrong ? errorColor : regularColor;
        boolean showPattern = !stealthMode;

        if (showPattern && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                float cx = centerX(cell.getColumn());
                float cy = centerY(cell.getRow());
                if (i == 0) {
                    path.moveTo(cx, cy);
                } else {
                    path.lineTo(cx, cy);
                }
            }
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            linePaint.setColor(color);
            linePaint.setAlpha(160);
            canvas.drawPath(path, linePaint);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean isSelected = showPattern && selected[row][column];
                dotPaint.setColor(isSelected ? color : regularColor);
                canvas.drawCircle(centerX(column), centerY(row),
                        isSelected ? selectedDotRadius : dotRadius, dotPaint);
            }
        }
    }
}
