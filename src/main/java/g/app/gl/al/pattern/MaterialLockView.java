/*
 * Turns touches on a 3x3 grid into an ordered path of cells and draws it. onTouchEvent hit-tests
 * each point with hit(), and add() appends new cells, including a cell jumped over. The listener
 * hears the start, each cell and the finished path, with its code from code(). The path, the drawn
 * flags and inProgress are shared by touch handling and onDraw, and emptyGrid() resets them
 * together. Display mode and stealth change only the drawing, never what is reported.
 */
package g.app.gl.al.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern grid of the lock screens. A drawn path goes to the PatternListener as its cells
 * and as its code: one character per cell, '1' to '9' in reading order (top row left to right
 * is "123"). The code is what the password tables store, so it must not change.
 */
public class MaterialLockView extends View {

    /**
     * Only the constructor creates cells, one per position, so every path refers to the shared
     * instances in cells[row][column].
     */
    public static final class Cell {
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() { return row; }

        public int getColumn() { return column; }

        /**
         * Reading-order digit: row 1, column 2 gives '1' + 5, which is '6'.
         */
        char code() { return (char) ('1' + row * 3 + column); }
    }

    public enum DisplayMode { Correct, Animate, Wrong }

    /** Override what is needed; every callback does nothing here. */
    public static class PatternListener {
        public void onPatternStart(List<Cell> pattern, String code) { }

        public void onPatternCellAdded() { }

        public void onPatternDetected(List<Cell> pattern, String code) { }

        /** A new path was begun over the old one. */
        public void onPatternCleared() { }

        /** clearPattern() emptied the grid. */
        public void onPatternReset() { }
    }

    private final Cell[][] cells = new Cell[3][3];
    /**
     * drawn mirrors which cells are in pattern, so add() can refuse a repeat without searching the
     * list. The two must always change together.
     */
    private final boolean[][] drawn = new boolean[3][3];
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealth;
    private boolean tactileFeedback = true;
    /**
     * True from the first hit cell until ACTION_UP, clearPattern() or a new ACTION_DOWN. It gates
     * onPatternDetected and the line drawn to the finger in onDraw.
     */
    private boolean inProgress;
    private int circleColor = Color.BLACK;
    private float touchX;
    private float touchY;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) cells[r][c] = new Cell(r, c);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) { this.listener = listener; }

    public void setInStealthMode(boolean stealth) { this.stealth = stealth; }

    public boolean isTactileFeedbackEnabled() { return tactileFeedback; }

    public void setTactileFeedbackEnabled(boolean enabled) { tactileFeedback = enabled; }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Unlike the reset on ACTION_DOWN, this always reports onPatternReset, even when the grid was
     * already empty.
     */
    public void clearPattern() {
        emptyGrid();
        invalidate();
        if (listener != null) listener.onPatternReset();
    }

    private void emptyGrid() {
        pattern.clear();
        for (boolean[] row : drawn) java.util.Arrays.fill(row, false);
        // A new path always starts in Correct mode, so a red Wrong display ends when the user
        // touches again.
        displayMode = DisplayMode.Correct;
        inProgress = false;
    }

    private String code() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) sb.append(cell.code());
        return sb.toString();
    }

    /** The cell whose dot area holds the point, or null. */
    private Cell hit(float x, float y) {
        float w = getWidth() / 3f, h = getHeight() / 3f;
        if (x < 0 || y < 0 || w <= 0 || h <= 0) return null;
        int column = (int) (x / w), row = (int) (y / h);
        // A point exactly on the right or bottom edge gives index 3 and counts as outside.
        if (column > 2 || row > 2) return null;
        // Only a circle of radius 0.35 of the smaller cell side counts, so a diagonal swipe can
        // pass between dots. In a 300x300 view the centre dot is at (150,150) with radius 35:
        // x=180 hits, x=190 misses.
        float dx = x - (column + 0.5f) * w, dy = y - (row + 0.5f) * h, radius = Math.min(w, h) * 0.35f;
        return dx * dx + dy * dy <= radius * radius ? cells[row][column] : null;
    }

    private void add(Cell cell) {
        if (drawn[cell.row][cell.column]) return;
        if (!pattern.isEmpty()) {
            // A cell passed over on the way (1 to 3 passes 2) joins the path first.
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // Both offsets are even only when each is -2, 0 or 2 (Java's % keeps the sign, so -2 %
            // 2 is 0), so the midpoint is a whole cell. For example, (0,0) to (2,2) passes (1,1).
            // Neighbouring cells give an odd offset and join directly.
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell middle = cells[last.row + dr / 2][last.column + dc / 2];
                if (!drawn[middle.row][middle.column]) addCell(middle);
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (listener != null) listener.onPatternCellAdded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Captured before emptyGrid(), so onPatternCleared fires only when there was a
                // path to throw away.
                boolean hadPattern = !pattern.isEmpty();
                emptyGrid();
                if (hadPattern && listener != null) listener.onPatternCleared();
                // fall through: the touched cell starts the path
            case MotionEvent.ACTION_MOVE:
                Cell cell = hit(touchX, touchY);
                if (cell != null) {
                    // The start is judged before add(), and a first cell never brings a middle, so
                    // the path then holds exactly one cell. If ACTION_DOWN misses every dot, the
                    // first MOVE that hits one starts the path instead.
                    boolean first = pattern.isEmpty();
                    add(cell);
                    if (first) {
                        inProgress = true;
                        // The listener gets a copy of the list, so cells added later do not change
                        // what it was given.
                        if (listener != null) listener.onPatternStart(new ArrayList<>(pattern), code());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) listener.onPatternDetected(new ArrayList<>(pattern), code());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        // Returning true consumes ACTION_DOWN. The view system needs that to deliver the later
        // MOVE and UP events here.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f, h = getHeight() / 3f, size = Math.min(w, h);
        // Wrong turns both the path and the dots red; every other mode uses circleColor.
        int color = displayMode == DisplayMode.Wrong ? Color.RED : circleColor;
        // Stealth hides the lines and keeps the dots small, so the path leaves no trace on screen.
        // Touch handling is unaffected.
        boolean showPath = !stealth;
        if (showPath && !pattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                float x = (cell.column + 0.5f) * w, y = (cell.row + 0.5f) * h;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            if (inProgress) path.lineTo(touchX, touchY);
            linePaint.setColor(color);
            // The alpha must be set after setColor, which also sets the alpha from the colour.
            linePaint.setAlpha(120);
            linePaint.setStrokeWidth(size * 0.08f);
            canvas.drawPath(path, linePaint);
        }
        dotPaint.setColor(color);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean on = showPath && drawn[r][c];
                // With size 100, dots on the path get radius 13 and the others 6, and the line is
                // 8 wide.
                canvas.drawCircle((c + 0.5f) * w, (r + 0.5f) * h, size * (on ? 0.13f : 0.06f), dotPaint);
            }
        }
    }
}
