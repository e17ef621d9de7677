/*
 * Lets a user find one account by name, phone or UUID and grant it an authorization for a date
 * range. The active tab is stored in searchType and decides which of the three query arguments
 * carries the typed keywords. A single match fills the user panel directly; several matches go
 * through a popup first, and both paths store the chosen userId. The two date pickers keep
 * startDate and endDate in step with their yyyy-MM-dd labels, and the add action sends those label
 * texts together with userId, which is 0 until a search picks someone.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.bean.response.AuthSignQueryUserResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.OptionPopup;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 添加授权
 */

public class AuthSignAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These codes are only compared with one another, so all that matters is that they are
     * distinct.
     */
    private static final int SEARCH_TYPE_NAME = 100;
    private static final int SEARCH_TYPE_PHONE = 110;
    private static final int SEARCH_TYPE_UUID = 120;

    private TextView nameTab, phoneTab, uuidTab;
    private EditText searchInput;
    private LinearLayout userInfoLayout;
    private TextView userNameText, phoneText, uuidText, startDateText, endDateText;

    /**
     * Holds one of the SEARCH_TYPE_ codes. Only selectTab sets it, and the search branch of
     * onClick reads it.
     */
    private int searchType;
    /**
     * Id of the user last put into the info panel. It keeps that value after a successful add, so
     * a later add without a new search reuses it.
     */
    private int userId;
    /**
     * Picker state. These values set where each picker opens and are used by the validation
     * checks, but the label texts are what get submitted.
     */
    private Date startDate, endDate;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_auth_sign_add);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("授权管理");
        nameTab = findViewById(R.id.tab_name_text);
        phoneTab = findViewById(R.id.tab_phone_text);
        uuidTab = findViewById(R.id.tab_uuid_text);
        searchInput = findViewById(R.id.search_input);
        userInfoLayout = findViewById(R.id.user_info_layout);
        userNameText = findViewById(R.id.user_name_text);
        phoneText = findViewById(R.id.phone_text);
        uuidText = findViewById(R.id.uuid_text);
        startDateText = findViewById(R.id.start_date_text);
        endDateText = findViewById(R.id.end_date_text);

        nameTab.setOnClickListener(this);
        phoneTab.setOnClickListener(this);
        uuidTab.setOnClickListener(this);
        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);
        findViewById(R.id.clear_text).setOnClickListener(this);
        findViewById(R.id.search_text).setOnClickListener(this);
        findViewById(R.id.delay_text).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Name search is the default, so searchType always holds a valid code before the first
        // click.
        selectTab(SEARCH_TYPE_NAME);

        startDate = DateUtil.parseDateTime("yyyy-MM-dd");
        // The default range runs seven days from the start. For a start day D, the end is D plus 7
        // and both labels show yyyy-MM-dd.
        endDate = DateUtil.addDays(startDate, 7);
        startDateText.setText(DateUtil.format(startDate, "yyyy-MM-dd"));
        endDateText.setText(DateUtil.format(endDate, "yyyy-MM-dd"));
    }

    /**
     * Records the code, then paints the chosen tab as selected and the other two as unselected. An
     * unknown code still changes searchType but leaves every tab's colors as they were.
     */
    private void selectTab(int type) {
        searchType = type;
        if (type == SEARCH_TYPE_NAME) {
            nameTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            nameTab.setBackgroundResource(R.color.tab_selected_bg);
            phoneTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            phoneTab.setBackgroundResource(R.color.tab_unselected_bg);
            uuidTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            uuidTab.setBackgroundResource(R.color.tab_unselected_bg);
        } else if (type == SEARCH_TYPE_PHONE) {
            nameTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            nameTab.setBackgroundResource(R.color.tab_unselected_bg);
            phoneTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            phoneTab.setBackgroundResource(R.color.tab_selected_bg);
            uuidTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            uuidTab.setBackgroundResource(R.color.tab_unselected_bg);
        } else if (type == SEARCH_TYPE_UUID) {
            nameTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            nameTab.setBackgroundResource(R.color.tab_unselected_bg);
            phoneTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTheme));
            phoneTab.setBackgroundResource(R.color.tab_unselected_bg);
            uuidTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            uuidTab.setBackgroundResource(R.color.tab_selected_bg);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab click sets the hint before calling selectTab, so the hint and searchType always
        // change together.
        if (v.getId() == R.id.tab_name_text) {
            searchInput.setHint("请输入姓名");
            selectTab(SEARCH_TYPE_NAME);

        } else if (v.getId() == R.id.tab_phone_text) {
            searchInput.setHint("请输入手机号");
            selectTab(SEARCH_TYPE_PHONE);

        } else if (v.getId() == R.id.tab_uuid_text) {
            searchInput.setHint("请输入UUID");
            selectTab(SEARCH_TYPE_UUID);

        } else if (v.getId() == R.id.search_text) {
            String keywords = searchInput.getText().toString();
            // Only a truly empty string is refused here. Input made only of spaces is still sent.
            if (keywords.isEmpty()) {
                ToastUtil.showShortAppContext("请输入搜索内容");
                return;
            }
            hideKeyboard();
            // Only the argument that matches the active tab gets the keywords, and the other two
            // stay empty. The call passes them in the order name, uuid, phone.
            String name = "";
            String phone = "";
            String uuid = "";
            if (searchType == SEARCH_TYPE_NAME) {
                name = keywords;
            } else if (searchType == SEARCH_TYPE_PHONE) {
                phone = keywords;
            } else if (searchType == SEARCH_TYPE_UUID) {
                uuid = keywords;
            }
            showLoading();
            AuthSignApi.queryUserAuthSigns(name, uuid, phone, new TextDataCallback() {
                @Override
                public void onTextDataChanged(int errorCode, String errorMsg, Object data) {
                    // Loading is hidden before any branch runs, so success, no match and error all
                    // end the spinner.
                    hideLoading();
                    if (errorCode == 0) {
                        // Unchecked cast: on success the callback's data object is treated as the
                        // list of matching users.
                        List<AuthSignQueryUserResponse.AuthSignUserInfo> users = (List<AuthSignQueryUserResponse.AuthSignUserInfo>) data;
                        // A null list and an empty list both count as no match and leave the panel
                        // as it was.
                        if (users == null || users.isEmpty()) {
                            ToastUtil.showShortAppContext("未查询到用户信息");

                        } else if (users.size() == 1) {
                            // A single match fills the panel at once. UUID and phone go through
                            // StringUtil.maskEdges, while the name is shown as is.
                            userNameText.setText(users.get(0).getUserName());
                            uuidText.setText(StringUtil.maskEdges(users.get(0).getUuid()));
                            phoneText.setText(StringUtil.maskEdges(users.get(0).getPhone()));
                            userId = users.get(0).getUserId();
                            userInfoLayout.setVisibility(View.VISIBLE);

                        } else {
                            // Each popup row is name(uuid), using the raw uuid rather than the
                            // masked one. Row i corresponds to users.get(i), which lets
                            // onItemSelected index the list by position.
                            String[] showItems = new String[users.size()];
                            for (int i = 0; i < users.size(); i++) {
                                showItems[i] = users.get(i).getUserName() + "(" + users.get(i).getUuid() + ")";
                            }
                            OptionPopup optionPopup = new OptionPopup(AuthSignAddActivity.this, "取消",
                                    showItems, Boolean.TRUE);
                            optionPopup.setListener(new OptionPopup.OptionListener() {
                                @Override
                                public void onTitleClick(String txt) {

                                }

                                @Override
                                public void onItemSelected(int position, String txt) {
                                    // Fills the panel the same way as the single-match branch,
                                    // using the tapped row's index into the captured users list.
                                    userNameText.setText(users.get(position).getUserName());
                                    uuidText.setText(StringUtil.maskEdges(users.get(position).getUuid()));
                                    phoneText.setText(StringUtil.maskEdges(users.get(position).getPhone()));
                                    userId = users.get(position).getUserId();
                                    userInfoLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } else {
                        // A non-zero error code shows the server's message unchanged.
                        ToastUtil.showShortAppContext(errorMsg);
                    }
                }
            });

        } else if (v.getId() == R.id.start_date_text) {
            hideKeyboard();
            final TimePickerView timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // A start that secondsBetween places after endDate clears only the end label;
                    // endDate keeps its old value. Submitting then stops at the empty-end check
                    // until a new end is picked.
                    if (DateUtil.secondsBetween(endDate, date) > 0) {
                        endDateText.setText("");
                    }
                    startDate = date;
                    startDateText.setText(DateUtil.format(date, "yyyy-MM-dd"));
                }
            }).setType(new boolean[]{true, true, true, false, false, false}).setTitleText("选择起始时间")
                    .setOutSideCancelable(false).build();
            // The picker opens on the current start day instead of its own default position.
            if (startDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                timePicker.setDate(calendar);
            }
            timePicker.show();

        } else if (v.getId() == R.id.end_date_text) {
            hideKeyboard();
            final TimePickerView timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // The end must pass two checks in order: first against the value parseDateTime
                    // returns for the pattern, then against startDate. A rejected pick shows a
                    // toast and leaves both endDate and its label unchanged.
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

        } else if (v.getId() == R.id.delay_text) {
            hideKeyboard();
            // The displayed yyyy-MM-dd strings are sent as they are, not the Date fields.
            String startTime = startDateText.getText().toString();
            String endTime = endDateText.getText().toString();
            // Start is checked before end, so if both are empty only the start toast appears.
            if (startTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权起始时间");
                return;
            } else if (endTime.isEmpty()) {
                ToastUtil.showShortAppContext("请选择授权截止时间");
                return;
            }
            showLoading();
            // Sends whatever userId the last search selected, or 0 if no search has filled it yet.
            AuthSignApi.addAuthCert(userId, startTime, endTime, new TextCallback() {
                @Override
                public void onTextChanged(int errorCode, String errorMsg) {
                    hideLoading();
                    if (errorCode == 0) {
                        // On success, the shared SignFlags singleton's pin-sign flag is set; this
                        // state outlives the screen.
                        SignFlags.getInstance().setPinSign(true);
                        // Clearing the input and hiding the panel readies the screen for another
                        // grant. The date range and userId are kept.
                        searchInput.setText("");
                        userInfoLayout.setVisibility(View.GONE);
                        ToastUtil.showShortAppContext("添加成功");
                    } else {
                        ToastUtil.showShortAppContext(errorMsg);
                    }
                }
            });

        } else if (v.getId() == R.id.clear_text) {
            hideKeyboard();
        }
    }
}
