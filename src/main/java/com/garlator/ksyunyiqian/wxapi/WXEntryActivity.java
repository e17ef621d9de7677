/*
 * Receives callbacks from the WeChat open SDK through the application's shared API object. Each
 * intent that reaches the activity, whether at creation, as a new intent or as an activity result,
 * goes to handleIntent with this activity as the handler, which leads to onResp or onReq. A
 * successful login response is rebroadcast inside the app with its auth code. Other outcomes show
 * a toast, and the activity then finishes.
 */
package com.garlator.ksyunyiqian.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyApplication.getWxApi().handleIntent(data, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keyed by the local class name, which is the same key onDestroy removes.
		ActivityStack.getInstance().addActivity(getLocalClassName(), this);
		try {
			// handleIntent 返回 false 说明入参不合法未被SDK处理，此时提示并 finish 当前界面
			if (!MyApplication.getWxApi().handleIntent(getIntent(), this)) {
				ToastUtil.showShort(WXEntryActivity.this, "未被微信SDK处理");
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(getLocalClassName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the delivery being handled.
		setIntent(intent);
		MyApplication.getWxApi().handleIntent(intent, this);
		finish();
	}

	// 发送到微信请求的响应结果
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				if (resp instanceof SendAuth.Resp) {
					// 微信登录返回
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					Intent intent = new Intent("WECHAT_LOGIN_BROADCAST");
					// Limiting delivery to this package keeps the code inside the app; receivers
					// read it from the wechat_code extra.
					intent.setPackage(getPackageName());
					intent.putExtra("wechat_code", authResp.code);
					sendBroadcast(intent);
					finish();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				ToastUtil.showShort(WXEntryActivity.this, "用户取消");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				ToastUtil.showShort(WXEntryActivity.this, "用户拒绝授权");
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				ToastUtil.showShort(WXEntryActivity.this, "发送失败");
				break;
			default:
				ToastUtil.showShort(WXEntryActivity.this, "其它错误");
				break;
		}
		// Reached for every error code, so a successful non-login response finishes without a
		// toast.
		finish();
	}

	// 微信发送的请求将回调到onReq方法
	@Override
	public void onReq(BaseReq req) {
	}
}
