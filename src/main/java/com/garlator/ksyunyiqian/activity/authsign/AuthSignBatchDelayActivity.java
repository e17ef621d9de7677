/*
 * Extends several existing authorizations at once to a new date range. The ids arrive as one
 * string in the authIds intent extra and go unchanged to the update call. The start and end
 * pickers follow the same rules as the add screen: a start after the end clears the end label, and
 * an end below the lower bound or before the start is refused. On success the shared pin-sign flag
 * is set and the screen closes.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 批量授权延期
 */

public class AuthSignBatchDelayActivity extends BaseActivity implements View.OnClickListener {

    private TextView startDateText, endDateText;

    /**
     * Picker state used to position the pickers and for validation. The submitted values are the
     * label texts.
     */
    private Date startDate, endDate;
    /**
     * Read once in initData and never checked. It is null if the launching intent has no authIds
     * extra.
     */
    private String authIds;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_auth_sign_batch_delay);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("批量授权延期");
        startDateText = findViewById(R.id.batch_start_date_text);
        endDateText = findViewById(R.id.batch_end_date_text);

        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);
        findViewById(R.id.batch_delay_text).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        authIds = getIntent().getStringExtra("authIds");

        startDate = DateUtil.parseDateTime("yyyy-MM-dd");
        // Defaults to a seven-day range from the start, so a start day D gives an end of D plus 7.
        endDate = DateUtil.addDays(startDate, 7);
        startDateText.setText(DateUtil.format(startDate, "yyyy-MM-dd"));
        endDateText.setText(DateUtil.format(endDate, "yyyy-MM-dd"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.batch_start_date_text) {
            final TimePickerView timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // A start later than endDate clears only the end label. Submitting is then
                    // blocked by the empty-end check until a new end is chosen.
                    if (DateUtil.secondsBetween(endDate, date) > 0) {
                        endDateText.setText("");
                    }
                    startDate = date;
                    startDateText.setText(DateUtil.format(date, "yyyy-MM-dd"));
                }
            }).setType(new boolean[]{true, true, true, false, false, false}).setTitleText("选择起始时间")
                    .setOutSideCancelable(false).build();
            // The picker opens on the current start day.
            if (startDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                timePicker.setDate(calendar);
            }
            timePicker.show();

        } else if (v.getId() == R.id.batch_end_date_text) {
            final TimePickerView timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // The end is checked against the pattern's parsed value first, then against
                    // startDate. A rejected pick changes neither endDate nor its label.
                    if (DateUtil.secondsBetween(DateUtil.parseDateTime("yyyy-MM-dd"), date) < 0) {
                        ToastUtil.showShortAppContext("所选时间低于当前时间，请重新选择");
                    } else if (DateUtil.secondsBetween(startDate, date) < 0) {
                        ToastUtil.showShortAppContext("所选时间低于起始时间，请重新选择");
                    } else {
                        endDate = date;
                        endDateText.setText(DateUtil.format(date, "yyyy-MM-dd"));
                    }
                }
            }).setType(new boolean[]{true, true, true, false, false, false}).setTitleText("选择截止时间")
                    .setOutSideCancelable(false).build();
            if (endDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                timePicker.setDate(calendar);
            }
            timePicker.show();

        } else if (v.getId() == R.id.batch_delay_text) {
            // The yyyy-MM-dd label texts are what get submitted, not the Date fields.
            String startTime = startDateText.getText().toString();
            String endTime = endDateText.getText().toString();
            if (startTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权起始时间");
                return;
            } else if (endTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权截止时间");
                return;
            }
            showLoading();
            AuthSignApi.updateAuthSign(authIds, startTime, endTime, new TextCallback() {
                @Override
                public void onTextChanged(int errorCode, String errorMsg) {
                    hideLoading();
                    if (errorCode == 0) {
                        SignFlags.getInstance().setPinSign(true);
                        ToastUtil.showShortAppContext("批量修改成功");
                        // The screen closes only on success. On failure the toast shows the
                        // server's message and the user stays on the screen to retry.
                        close();
                    } else {
                        ToastUtil.showShortAppContext(errorMsg);
                    }
                }
            });
        }
    }
}
