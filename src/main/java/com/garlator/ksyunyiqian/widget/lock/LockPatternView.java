/*
 * onTouchEvent builds the gesture in the shared pattern buffer as the finger moves, and onDraw
 * reads that buffer and the last finger position to draw lines between joined dots, a line on to
 * the finger, and the dots. A new ACTION_DOWN empties the buffer; ACTION_UP hands its digits to
 * the listener but keeps them, so they stay drawn until clearPattern or the next touch. The grid
 * is a centred square whose side is the view's shorter dimension.
 */
package com.garlator.ksyunyiqian.widget.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3 x 3 grid of dots that a finger joins into a gesture. A finished gesture is reported as the
 * joined dots in order, each as its index 0-8 row by row (e.g. "0124"); a dot joins once.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    private final StringBuilder pattern = new StringBuilder();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    /**
     * -1 marks no finger in play; onDraw draws the trailing line only when fingerX is 0 or more.
     */
    private float fingerX = -1, fingerY = -1;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#3F7BF6"));
        linePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.setLength(0);
        fingerX = fingerY = -1;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // E.g. a 600 x 900 view gives cells of 200, so cell 4 centres at x 0 + 1.5 * 200 = 300 and
        // y 150 + 1.5 * 200 = 450.
        return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a fresh touch resets the gesture; moves and the lift add to it.
            pattern.setLength(0);
        }
        fingerX = event.getX();
        fingerY = event.getY();
        for (int cell = 0; cell < 9; cell++) {
            // A dot joins when the finger comes within a third of a cell of its centre.
            if (Math.hypot(fingerX - centerX(cell), fingerY - centerY(cell)) < cellSize() / 3
                    && pattern.indexOf(String.valueOf(cell)) < 0) {
                // Indices are single digits, so indexOf finds an already joined dot and onDraw
                // maps each char back by subtracting '0'.
                pattern.append(cell);
            }
        }
        // A lift that joined no dot reports nothing.
        if (event.getAction() == MotionEvent.ACTION_UP && pattern.length() > 0) {
            fingerX = fingerY = -1;
            if (listener != null) {
                listener.onPatternDetected(pattern.toString());
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = cellSize() / 8;
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '0', to = pattern.charAt(i) - '0';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        if (pattern.length() > 0 && fingerX >= 0) {
            int last = pattern.charAt(pattern.length() - 1) - '0';
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        for (int cell = 0; cell < 9; cell++) {
            boolean joined = pattern.indexOf(String.valueOf(cell)) >= 0;
            dotPaint.setColor(joined ? Color.parseColor("#3F7BF6") : Color.parseColor("#BBBBBB"));
            canvas.drawCircle(centerX(cell), centerY(cell), radius, dotPaint);
        }
    }
}
