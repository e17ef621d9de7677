/*
 * Lets the user change the validity window of one authorized signer. initData reads the
 * authorization id, the user details and the current begin and end times from the launching
 * intent, which AuthSignMgrActivity.onEditClick fills. It shows those values and falls back to a
 * default range when a time is missing. The two date pickers keep beginDate and endDate in step
 * with their text views. The complete button sends the shown dates to AuthSignApi.updateAuthSign.
 * On success it raises the SignFlags pin flag so the management list reloads when this screen
 * closes.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

import java.util.Calendar;
import java.util.Date;

public class AuthSignDelayActivity extends BaseActivity implements View.OnClickListener {

    private TextView userNameView;
    private TextView userPhoneView;
    private TextView userUuidView;
    private TextView beginTimeView;
    private TextView endTimeView;

    /**
     * The chosen days as Date values, kept apart from the text views; the picker callbacks compare
     * new choices against them and each picker opens on its stored value.
     */
    private Date beginDate;
    private Date endDate;
    /**
     * Id of the authorization being edited; the intent extra falls back to 0 when absent, and the
     * value is sent to the server as a decimal string.
     */
    private int authId;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.begin_time) {
            // The type flags enable only year, month and day, so the user picks a whole day;
            // setOutSideCancelable(false) keeps a tap outside the picker from dismissing it.
            com.bigkoo.pickerview.view.TimePickerView timePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(
                    AuthSignDelayActivity.this,
                    new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View view) {
                            // 如果开始时间比结束时间大，则先清掉结束时间
                            if (DateUtil.secondsBetween(endDate, date) > 0) {
                                endTimeView.setText("");
                            }
                            beginDate = date;
                            beginTimeView.setText(DateUtil.format(date, "yyyy-MM-dd"));
                        }
                    }

            ).setType(new boolean[]{true, true, true, false, false, false})
                    .setTitleText("选择起始时间").setOutSideCancelable(false).build();
            // Reopening the picker starts on the last chosen begin day instead of the library's
            // default.
            if (beginDate != null) {
                Calendar date = Calendar.getInstance();
                date.setTime(beginDate);
                timePicker.setDate(date);
            }
            timePicker.show();
        } else if (view.getId() == R.id.end_time) {
            // End picker: a choice is stored only if it passes both checks below; a rejected
            // choice shows a toast and leaves endDate and the text unchanged.
            com.bigkoo.pickerview.view.TimePickerView timePicker = new com.bigkoo.pickerview.builder.TimePickerBuilder(
                    AuthSignDelayActivity.this,
                    new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View view) {
                            // 选择的时间必须在今天日期之后
                            Date today = DateUtil.parseDateTime("yyyy-MM-dd");
                            if (DateUtil.secondsBetween(today, date) < 0) {
                                ToastUtil.showShortAppContext("所选时间低于当前时间，请重新选择");
                                return;
                            }

                            // 选择的时间必须在beginDate后面
                            if (DateUtil.secondsBetween(beginDate, date) < 0) {
                                ToastUtil.showShortAppContext("所选时间低于起始时间，请重新选择");
                                return;
                            }

                            endDate = date;
                            endTimeView.setText(DateUtil.format(date, "yyyy-MM-dd"));
                        }
                    }

            ).setType(new boolean[]{true, true, true, false, false, false})
                    .setTitleText("选择截止时间").setOutSideCancelable(false).build();
            // As for the begin picker, the end picker opens on the current endDate when one is
            // set.
            if (endDate != null) {
                Calendar date = Calendar.getInstance();
                date.setTime(endDate);
                timePicker.setDate(date);
            }
            timePicker.show();
        } else if (view.getId() == R.id.complete) {
            // The request sends the text of the two views, not the Date fields, so the
            // "yyyy-MM-dd" strings shown on screen are exactly what the server receives.
            String beginTime = beginTimeView.getText().toString();
            String endTime = endTimeView.getText().toString();
            if (beginTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权起始时间");
                return;
            }
            // The end text can be empty after the begin picker has cleared it, which forces a new
            // end choice before submitting.
            if (endTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权截止时间");
                return;
            }

            // showLoading pairs with the hideLoading at the top of the callback, which runs for
            // both success and failure.
            showLoading();
            AuthSignApi.updateAuthSign(String.valueOf(authId), beginTime, endTime, new TextCallback() {
                @Override
                public void onTextChanged(int retCode, String retMsg) {
                    hideLoading();
                    if (retCode == 0) {
                        // The raised flag is what makes AuthSignMgrActivity.onResume leave batch
                        // mode and refresh its list after this screen closes.
                        SignFlags.getInstance().setPinSign(true);
                        ToastUtil.showShortAppContext("修改成功");
                        close();
                    } else {
                        ToastUtil.showShortAppContext(retMsg);
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Missing string extras become empty text below, and a missing begin or end time falls
        // back to a default.
        authId = intent.getIntExtra("authId", 0);
        String userName = intent.getStringExtra("userName");
        String userPhone = intent.getStringExtra("userPhone");
        String userUuid = intent.getStringExtra("userUuid");
        String beginTime = intent.getStringExtra("beginTime");
        String endTime = intent.getStringExtra("endTime");
        userNameView.setText(userName != null ? userName : "");
        userPhoneView.setText(userPhone != null ? userPhone : "");
        userUuidView.setText(userUuid != null ? userUuid : "");

        // 起始时间默认为今天
        if (beginTime == null || beginTime.isEmpty()) {
            beginDate = DateUtil.parseDateTime("yyyy-MM-dd");
            String time = DateUtil.format(beginDate, "yyyy-MM-dd");
            beginTimeView.setText(time);
        } else {
            // The stored time is cut to its date part and parsed back into beginDate, so the field
            // and the shown text hold the same day.
            String datePart = DateUtil.getDatePart(beginTime);
            beginDate = DateUtil.parseWithPattern(datePart, "yyyy-MM-dd");
            beginTimeView.setText(datePart);
        }

        // 截止时间默认为起始时间+7天
        if (endTime == null || endTime.isEmpty()) {
            // Built from beginDate, which the block above has already set. For example, a begin on
            // the 10th gives an end on the 17th.
            endDate = DateUtil.addDays(beginDate, 7);
            String time = DateUtil.format(endDate, "yyyy-MM-dd");
            endTimeView.setText(time);
        } else {
            String datePart = DateUtil.getDatePart(endTime);
            endDate = DateUtil.parseWithPattern(datePart, "yyyy-MM-dd");
            endTimeView.setText(datePart);
        }
    }

    @Override
    protected void initViews() {
        showTitleWithBack("授权延期");

        // initData writes into these views, so these lookups must run before it.
        userNameView = findViewById(R.id.user_name);
        userPhoneView = findViewById(R.id.user_phone);
        userUuidView = findViewById(R.id.user_uuid);
        beginTimeView = findViewById(R.id.begin_time);
        endTimeView = findViewById(R.id.end_time);
        beginTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        findViewById(R.id.complete).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_auth_sign_delay);
    }
}
