/*
 * Stand-in for the Huawei HMS Scan Kit's RemoteView (the camera scanning view), written from the
 * app's calls in ScanActivity: new RemoteView.Builder().setContext(activity).setBoundingBox(rect)
 * .setFormat(0).build(), setOnLightVisibleCallback, setOnResultCallback, and onCreate / onStart /
 * onResume / onPause / onStop / onDestroy passed on from the activity.
 *
 * What it does: there is no camera here, so this is a plain FrameLayout that draws the viewfinder
 * (the area outside the bounding box dimmed, the box framed). It keeps the callbacks it is given;
 * they never fire by themselves, since no frame is ever scanned. Pictures are decoded through
 * ScanUtil.decodeWithBitmap instead. onDestroy drops the callbacks.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {

    private final Rect boundingBox;
    private final int format;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final int[] location = new int[2];

    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean destroyed;

    private RemoteView(Context context, Rect boundingBox, int format) {
        super(context);
        this.boundingBox = boundingBox == null ? null : new Rect(boundingBox);
        this.format = format;
        maskPaint.setColor(Color.argb(0x99, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        this.lightVisibleCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onStart() {
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        resultCallback = null;
        lightVisibleCallback = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (boundingBox == null || destroyed) {
            return;
        }
        // The box is given in screen coordinates; draw it relative to this view.
        getLocationOnScreen(location);
        Rect box = new Rect(boundingBox);
        box.offset(-location[0], -location[1]);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, box.top, maskPaint);
        canvas.drawRect(0, box.bottom, w, h, maskPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, maskPaint);
        canvas.drawRect(box.right, box.top, w, box.bottom, maskPaint);
        canvas.drawRect(box, framePaint);
    }

    public static class Builder {
        private Activity context;
        private Rect boundingBox;
        private int format = HmsScan.ALL_SCAN_TYPE;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public RemoteView build() {
            if (context == null) {
                throw new IllegalStateException("RemoteView.Builder: setContext(activity) is required");
            }
            return new RemoteView(context, boundingBox, format);
        }
    }
}
