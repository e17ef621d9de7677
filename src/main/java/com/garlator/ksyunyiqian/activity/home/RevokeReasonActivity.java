/*
 * Collects the reason for revoking a certificate: a radio choice, mapped to type 1, 2 or 3, and a
 * free-text description of 10 to 100 characters. A live counter under the text box shows the
 * length and turns red above the limit. A valid submit returns RESULT_OK with "reason" and "type"
 * extras, the type as a string.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

/**
 * 申请注销证书
 */
public class RevokeReasonActivity extends BaseActivity implements View.OnClickListener {

    private EditText reasonEdit;
    private RadioGroup typeGroup;
    private TextView countView; //  字数校验提示
    /**
     * Stays 0 until a radio button is checked; the checked-change listener sets it to 1, 2 or 3,
     * and onClick refuses to submit while it is 0.
     */
    int reasonType = 0;  // 0-未选择
    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick()) {
            return;
        }
        String reasonStr = reasonEdit.getText().toString();
        // Checks run in order: reason type first, then minimum length, then maximum. For example,
        // with a type chosen, 9 characters gives the "not less than 10" message, 101 gives the
        // over-limit message, and 10 through 100 submits.
        if (reasonType == 0) {
            ToastUtil.showShort(this, "请选择注销证书的原因");
        } else if (reasonStr.equals("") || reasonStr.length() < 10) {
            ToastUtil.showShort(this, "请输入不少于10个字的描述");
        } else if (reasonStr.length() > 100) {
            ToastUtil.showShort(this, "字数超过限制");
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("reason", reasonStr);
            // The type is sent as a string, e.g. "2", not as an int extra.
            bundle.putString("type", "" + reasonType);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }



    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        showTitleWithBack("意见反馈");
        reasonEdit = findViewById(R.id.reasonEdit);
        typeGroup = findViewById(R.id.typeGroup);
        countView = findViewById(R.id.countView);
        findViewById(R.id.revokeSubmitBtn).setOnClickListener(this);

        SpannableString hint = new SpannableString("请输入不少于10个字的描述");
        // The hint is drawn at 18 dp across its whole text; AbsoluteSizeSpan with dip set to true
        // treats the size as dp.
        hint.setSpan(new AbsoluteSizeSpan(18,true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        reasonEdit.setHint(new SpannedString(hint));

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves reasonType unchanged.
                switch (checkedId) {
                    case R.id.radioButton1:
                        reasonType = 1;
                        break;
                    case R.id.radioButton2:
                        reasonType = 2;
                        break;
                    case R.id.radioButton3:
                        reasonType = 3;
                        break;
                }
            }
        });

        reasonEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current character count and turns red above 100, the same limit
                // onClick enforces.
                countView.setText("" + s.length());
                if (s.length() > 100) {
                    countView.setTextColor(Color.RED);
                } else {
                    countView.setTextColor(getResources().getColor(R.color.gray_9));
                }
            }
        });
    }


    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_revoke_reason);
    }



}
