/*
 * Stand-in for Android-PickerView's TimePickerBuilder, written from the app's calls:
 * new TimePickerBuilder(context, listener).setType(boolean[]).setTitleText(String)
 * .setOutSideCancelable(boolean).build().
 *
 * What it does: collects the picker settings and builds a TimePickerView, which shows the
 * framework date (and, when asked for, time) dialogs.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener listener;
    /** Shown fields: year, month, day, hours, minutes, seconds (the library's default: the date). */
    private boolean[] type = {true, true, true, false, false, false};
    private String titleText;
    private boolean outSideCancelable = true;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Which of year, month, day, hours, minutes, seconds the picker offers (six flags). */
    public TimePickerBuilder setType(boolean[] type) {
        if (type == null || type.length != 6) {
            throw new IllegalArgumentException("type must hold six flags");
        }
        this.type = type.clone();
        return this;
    }

    public TimePickerBuilder setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    /** Whether a touch outside the picker dismisses it (default true). */
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        this.outSideCancelable = cancelable;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, listener, type, titleText, outSideCancelable);
    }
}
