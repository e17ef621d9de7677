/*
 * Lets the user pick a log type and a begin and end date, then hands them back to the calling
 * screen as a result. initData seeds the three fields from the launching intent's extras and
 * refreshes the button captions. Each button opens a chooser whose callback writes one field and
 * re-renders only that caption. The confirm button puts logType, beginTime and endTime back as
 * extras under the same keys the caller sent and ends with RESULT_OK.
 */
package com.garlator.ksyunyiqian.activity.home.CertLog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.widget.OptionPopup;

import java.util.Calendar;
import java.util.Date;

public class CertLogFilterActivity extends BaseActivity implements View.OnClickListener {
    private Button typeButton;
    private Button beginTimeButton;
    private Button endTimeButton;
    private String logType;
    private String beginTime;
    private String endTime;

    /**
     * Null and empty both show the bare current-selection prefix, which is how an unset date
     * appears; otherwise the stored yyyy-MM-dd text is appended.
     */
    private void updateBeginTimeText() {
        if (beginTime == null || beginTime.length() == 0) {
            beginTimeButton.setText("当前选择：");
        } else {
            beginTimeButton.setText("当前选择：" + beginTime);
        }
    }

    private void updateEndTimeText() {
        if (endTime == null || endTime.length() == 0) {
            endTimeButton.setText("当前选择：");
        } else {
            endTimeButton.setText("当前选择：" + endTime);
        }
    }

    /**
     * Maps a numeric type code string to its label. Null, empty, "0" and any unknown code all fall
     * to the all-types caption; for example "0" from the popup reaches the default branch.
     */
    private void updateTypeText() {
        if (logType == null || logType.length() == 0) {
            typeButton.setText("当前选择：所有类型");
            return;
        }

        switch (logType) {
            case "1":
                typeButton.setText("当前选择：扫码登录");
                break;
            case "2":
                typeButton.setText("当前选择：扫码签名");
                break;
            case "3":
                typeButton.setText("当前选择：推送签名");
                break;
            case "4":
                typeButton.setText("当前选择：批量签名");
                break;
            case "5":
                typeButton.setText("当前选择：应用签名");
                break;
            case "6":
                typeButton.setText("当前选择：授权扫码签名");
                break;
            case "7":
                typeButton.setText("当前选择：授权批量签名");
                break;
            case "8":
                typeButton.setText("当前选择：授权推送签名");
                break;
            case "9":
                typeButton.setText("当前选择：授权扫码登录");
                break;
            default:
                typeButton.setText("当前选择：所有类型");
                break;
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(2131427372);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // These extras may be absent, leaving the fields null; the update methods treat null the
        // same as empty.
        logType = intent.getStringExtra("logType");
        beginTime = intent.getStringExtra("beginTime");
        endTime = intent.getStringExtra("endTime");

        updateTypeText();
        updateBeginTimeText();
        updateEndTimeText();
    }

    @Override
    protected void initViews() {
        showTitleWithBack("日志筛选");

        typeButton = findViewById(R.id.typeButton);
        beginTimeButton = findViewById(R.id.beginTimeButton);
        endTimeButton = findViewById(R.id.endTimeButton);

        typeButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        findViewById(R.id.confirmButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.typeButton) {
            // The label order here does not follow the code numbers, so the selection below is
            // mapped by label text, not by index.
            final String[] types = new String[]{"所有类型", "扫码登录", "扫码签名", "推送签名", "批量签名", "授权扫码登录", "授权扫码签名", "授权推送登录", "授权批量签名"};
            final OptionPopup optionPopup = new OptionPopup(this, getString(2131755037),
                    types, true);
            optionPopup.setListener(new OptionPopup.OptionListener() {
                @Override
                public void onTitleClick(String title) {

                }

                @Override
                public void onItemSelected(int index, String content) {
                    StringUtil.logDebug("index: " + index + " content: " + content);
                    // map the selected label to its log type code
                    if (content.equals("所有类型")) {
                        logType = "0";
                    } else if (content.equals("扫码登录")) {
                        logType = "1";
                    } else if (content.equals("扫码签名")) {
                        logType = "2";
                    } else if (content.equals("推送签名")) {
                        logType = "3";
                    } else if (content.equals("批量签名")) {
                        logType = "4";
                    } else if (content.equals("授权扫码登录")) {
                        logType = "9";
                    } else if (content.equals("授权扫码签名")) {
                        logType = "6";
                    } else if (content.equals("授权推送登录")) {
                        logType = "8";
                    } else if (content.equals("授权批量签名")) {
                        logType = "7";
                    } else {
                        logType = "0";
                    }

                    updateTypeText();
                }
            });
        } else if (id == R.id.beginTimeButton) {
            // Each press builds a fresh picker; its callback stores the picked date as yyyy-MM-dd
            // text and refreshes the begin caption.
            TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调
                    beginTime = DateUtil.format(date, "yyyy-MM-dd");
                    updateBeginTimeText();
                }
            }).build();

            // Opens the picker on the current begin date when one is set and parses; if parsing
            // returns null, the picker keeps its own default date.
            if (beginTime != null && beginTime.length() != 0) {
                Date beginDate = DateUtil.parseWithPattern(beginTime, "yyyy-MM-dd");
                if (beginDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(beginDate);
                    pvTime.setDate(calendar);
                }
            }

            pvTime.show();
        } else if (id == R.id.endTimeButton) {
            TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调
                    endTime = DateUtil.format(date, "yyyy-MM-dd");
                    updateEndTimeText();
                }
            }).build();

            // Same preselection for the end date; begin and end are not checked against each other
            // on this screen.
            if (endTime != null && endTime.length() != 0) {
                Date endDate = DateUtil.parseWithPattern(endTime, "yyyy-MM-dd");
                if (endDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    pvTime.setDate(calendar);
                }
            }

            pvTime.show();
        } else if (id == R.id.confirmButton) {
            Intent intent = new Intent();
            // Unset values go back as null extras; the list screen compares these values with its
            // own to decide whether to reload.
            intent.putExtra("logType", logType);
            intent.putExtra("beginTime", beginTime);
            intent.putExtra("endTime", endTime);
            setResult(Activity.RESULT_OK, intent);
            close();
        }
    }
}
