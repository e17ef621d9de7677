package com.garlator.ksyunyiqian.widget.signature.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * The hand-written signature pad. A finger's strokes are drawn in the pen colour, thicker where the
 * finger moves slowly (up to the maximum width) and thinner where it moves fast (down to the
 * minimum), widths in dp. The strokes are kept on their own transparent bitmap, so the signature
 * comes without the view's background.
 */
public class SignaturePad extends View {

    /** Told when a stroke starts, when it ends (the pad then holds a signature) and when cleared. */
    public interface SignatureListener {
        void onStartSign();

        void onSigned();

        void onClear();
    }

    /** Finger speed, in px per ms, at and above which a stroke is drawn at the minimum width. */
    private static final float FAST = 3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minWidth;
    private float maxWidth;
    private Bitmap strokes;
    private Canvas strokesCanvas;
    private float lastX, lastY, lastWidth;
    private long lastTime;
    private SignatureListener listener;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        minWidth = dp(3);
        maxWidth = dp(7);
    }

    public void setOnSignedListener(SignatureListener listener) {
        this.listener = listener;
    }

    public void setPenColorRes(int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setMinWidth(float minWidthDp) {
        minWidth = dp(minWidthDp);
    }

    public void setMaxWidth(float maxWidthDp) {
        maxWidth = dp(maxWidthDp);
    }

    /** Wipes the strokes; the pad is empty again. */
    public void clear() {
        if (strokes != null) {
            strokes.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
        if (listener != null) {
            listener.onClear();
        }
    }

    /** The strokes on a transparent background, the size of the pad (a copy). */
    public Bitmap getTransparentSignatureBitmap() {
        if (strokes == null) {
            return Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        }
        return strokes.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = strokes;
        strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        strokesCanvas = new Canvas(strokes);
        // what was signed before a resize stays
        if (old != null) {
            strokesCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || strokesCanvas == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartSign();
                }
                lastX = event.getX();
                lastY = event.getY();
                lastTime = event.getEventTime();
                lastWidth = (minWidth + maxWidth) / 2;
                // a tap leaves a dot
                paint.setStrokeWidth(lastWidth);
                strokesCanvas.drawPoint(lastX, lastY, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    strokeTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
                }
                strokeTo(event.getX(), event.getY(), event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
                strokeTo(event.getX(), event.getY(), event.getEventTime());
                if (listener != null) {
                    listener.onSigned();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes != null) {
            canvas.drawBitmap(strokes, 0, 0, null);
        }
    }

    /** One segment from the last point, its width eased towards the one the finger's speed gives. */
    private void strokeTo(float x, float y, long time) {
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        float speed = distance / Math.max(1, time - lastTime);
        float target = maxWidth - (maxWidth - minWidth) * Math.min(1f, speed / FAST);
        lastWidth = lastWidth * 0.7f + target * 0.3f;
        paint.setStrokeWidth(lastWidth);
        strokesCanvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
        lastTime = time;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
