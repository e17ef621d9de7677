/*
 * Stand-in for Android-PickerView's OnTimeSelectListener, written from the app's calls (the date
 * fields of AuthSignAddActivity, AuthSignBatchDelayActivity, AuthSignDelayActivity and
 * CertLogFilterActivity).
 *
 * What it does: receives the date the user picked in a TimePickerView.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /** date: the picked date; v: the view the picker was shown for (null when shown without one). */
    void onTimeSelect(Date date, View v);
}
