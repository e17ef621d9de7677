/*
 * Stand-in for Android-PickerView's TimePickerView, written from the app's calls:
 * timePicker.setDate(calendar) to preselect, timePicker.show().
 *
 * What it does: show() opens a framework android.app.DatePickerDialog on the preselected date
 * (today when none was set), followed by a TimePickerDialog when the type asks for hours or
 * minutes, and reports the picked moment to the OnTimeSelectListener. Fields the type leaves out
 * keep the preselected value, as the library's hidden wheels do.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final String titleText;
    private final boolean outSideCancelable;
    private Calendar date;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type,
                          String titleText, boolean outSideCancelable) {
        this.context = context;
        this.listener = listener;
        this.type = type.clone();
        this.titleText = titleText;
        this.outSideCancelable = outSideCancelable;
    }

    /** Preselects the given moment (null: today). */
    public void setDate(Calendar date) {
        this.date = date == null ? null : (Calendar) date.clone();
    }

    public void show() {
        final Calendar picked = date != null ? (Calendar) date.clone() : Calendar.getInstance();
        final boolean askDate = type[0] || type[1] || type[2];
        final boolean askTime = type[3] || type[4];
        if (askDate) {
            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    picked.set(year, month, dayOfMonth);
                    if (askTime) {
                        showTime(picked);
                    } else {
                        deliver(picked);
                    }
                }
            }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            if (titleText != null) {
                dialog.setTitle(titleText);
            }
            dialog.setCanceledOnTouchOutside(outSideCancelable);
            dialog.show();
        } else {
            showTime(picked);
        }
    }

    private void showTime(final Calendar picked) {
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                deliver(picked);
            }
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true);
        if (titleText != null) {
            dialog.setTitle(titleText);
        }
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        dialog.show();
    }

    private void deliver(Calendar picked) {
        if (listener != null) {
            listener.onTimeSelect(picked.getTime(), null);
        }
    }
}
