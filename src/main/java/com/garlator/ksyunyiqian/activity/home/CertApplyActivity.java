/*
 * Lets the signed-in user apply for a digital certificate once they agree to the subscriber
 * agreement. initData shows the session user's name, formatted phone and masked ID number. The
 * apply button first requires agreement, asking through a dialog if it was not given, and then
 * calls applyCert. When the SP_CERT_AUTH preference is true and the shared SignFlags no-PIN flag
 * is clear, applyCert sends the user to CertAuthActivity for SMS verification, and a successful
 * return calls it again. Otherwise it fetches an SDK auth code, has MKeySdk issue the certificate,
 * uploads the result as a log and closes on success.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.CertProtocolViewDialog;
import com.garlator.ksyunyiqian.widget.LoadDialog;

public class CertApplyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Checkbox state. initViews sets it to false, the checkbox toggles it, and accepting the
     * agreement dialog sets it to true.
     */
    private Boolean agreed;

    private TextView nameText;
    private TextView phoneText;
    private TextView idNoText;
    private Button checkBox;
    private TextView protocolText;

    /**
     * Non-null only while a request is in flight. Both callback paths dismiss it and set it back
     * to null.
     */
    private LoadDialog loadDialog = null;
    /**
     * Loaded in initData and read by applyCert to build the request body.
     */
    private UserInfo userInfo = null;

    private void applyCert() {
        if (!CacheUtil.isNetworkAvailable(this)) {
            return;
        }
        // The preference defaults to false. Example: with it true and the flag false, the auth
        // screen opens with request 1010. After verification sets the flag, the second pass skips
        // this step.
        Boolean needAuth = (Boolean) PreferenceUtil.getPreference(this, "SP_CERT_AUTH", false);
        if (Boolean.TRUE.equals(needAuth)) {
            if (!SignFlags.getInstance().getNoPinEnabled()) {
                startActivityForResult(new Intent(this, CertAuthActivity.class), 1010);
                return;
            }
        }
        // A dialog that is already showing is reused, not stacked.
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.full_dialog);
            loadDialog.show();
        }
        // A code of 0 carries an SDKAuth object whose code is passed to MKeySdk. Any other code
        // shows the server message.
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object object) {
                if (code == 0) {
                    SDKAuthResponse.SDKAuth authBody = (SDKAuthResponse.SDKAuth) object;
                    // The body is a JSON object with keys name, idNo and mobile, taken from the
                    // session user.
                    String bizBody = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
                    MKeySdk.init(CertApplyActivity.this, authBody.getCode(), bizBody).issueCert(
                            new OperationCallback() {
                                @Override
                                public void onResult(CallResult result) {
                                    if (loadDialog != null) {
                                        loadDialog.dismiss();
                                        loadDialog = null;
                                    }
                                    // The result code and message are uploaded under
                                    // LOG_APPLY_CERT before the outcome is checked, so both
                                    // success and failure are logged.
                                    String logMsg = "{\"ret\":\"" + result.getCode() + "\",\"msg\":\"" + result.getMessage() + "\"}";
                                    ApiRequests.uploadLog(CertApplyActivity.this, "LOG_APPLY_CERT", logMsg, null);
                                    // Only the string "0" counts as success. Success shows a toast
                                    // and then calls finishDelayed; any other code shows the SDK's
                                    // message and keeps the screen open.
                                    if (result.getCode().equals("0")) {
                                        ToastUtil.showShort(CertApplyActivity.this, "证书申请成功");
                                        finishDelayed();
                                    } else {
                                        ToastUtil.showShort(CertApplyActivity.this, result.getMessage());
                                    }
                                }
                            });
                } else {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }

    private void setupProtocolText() {
        // The 17-character text has 《数字证书订户协议》 at indices 7 to 16. The ranges 7 to 17 (end
        // exclusive) cover exactly that part, so they must move if the wording changes.
        SpannableStringBuilder agreement = new SpannableStringBuilder("我已阅读并同意《数字证书订户协议》");
        agreement.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.protocolLink)),
                7, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        agreement.setSpan(new AbsoluteSizeSpan(14, true), 7, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Tapping the agreement part opens WebViewActivity with title and url extras.
        // updateDrawState turns off the default underline.
        agreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(CertApplyActivity.this, WebViewActivity.class);
                intent.putExtra("title", "SHECA数字证书订户协议");
                intent.putExtra("url", "https://portal.example/protocol/cert_agreement.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 7, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan gets no taps. The transparent highlight
        // removes the colour flash on press.
        protocolText.setHighlightColor(Color.TRANSPARENT);
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        protocolText.setText(agreement);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applying again only happens for RESULT_OK on request 1010 with the flag now set. If the
        // user backs out of the auth screen, nothing happens here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1010) {
                if (SignFlags.getInstance().getNoPinEnabled()) {
                    applyCert();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_check) {
            if (agreed) {
                agreed = false;
                checkBox.setBackgroundResource(R.drawable.selector_ind_btn_normal);
            } else {
                agreed = true;
                checkBox.setBackgroundResource(R.drawable.selector_ind_btn_selected);
            }
        } else {
            // Every click other than the checkbox is the apply button, and fast repeat taps are
            // dropped.
            if (ClickUtil.isFastClick()) {
                return;
            }
            if (!agreed) {
                CertProtocolViewDialog certProtocolViewDialog = new CertProtocolViewDialog(CertApplyActivity.this);
                // Accepting ticks the box and applies. Declining leaves everything unchanged.
                certProtocolViewDialog.showAgreement(new CertProtocolViewDialog.ProtocolChoiceListener() {
                    @Override
                    public void onChoice(Boolean agreeValue) {
                        if (agreeValue) {
                            agreed = true;
                            checkBox.setBackgroundResource(R.drawable.selector_ind_btn_selected);
                            applyCert();
                        }
                    }
                });
            } else {
                applyCert();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared singleton flag so that a completed verification does not carry over
        // after this screen is gone.
        SignFlags.getInstance().setNoPinEnabled(false);
        super.onDestroy();
    }

    @Override
    protected void initData() {
        // Relies on initViews having already looked up the text views.
        userInfo = UserSession.getUserInfo();

        nameText.setText(userInfo.name);
        String phone = StringUtil.formatPhone(userInfo.mobile);
        phoneText.setText(phone);
        String idNo = StringUtil.maskMiddle(userInfo.idNo);
        idNoText.setText(idNo);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("证书申请");

        nameText = findViewById(R.id.tv_apply_name);
        phoneText = findViewById(R.id.tv_apply_phone);
        idNoText = findViewById(R.id.tv_apply_id_no);
        checkBox = findViewById(R.id.btn_check);
        protocolText = findViewById(R.id.tv_apply_protocol);

        checkBox.setOnClickListener(this);
        findViewById(R.id.btn_apply).setOnClickListener(this);

        agreed = false;
        checkBox.setBackgroundResource(R.drawable.selector_ind_btn_normal);
        setupProtocolText();

        // Each new apply screen starts with the flag clear, so verification is needed again
        // whenever SP_CERT_AUTH is on.
        SignFlags.getInstance().setNoPinEnabled(false);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_apply);
    }
}
