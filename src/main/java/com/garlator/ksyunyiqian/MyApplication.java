/*
 * Application class that keeps static handles to the app context, itself, a push message handler
 * and a messaging API, and runs startup setup. onCreate records the instance and the context, then
 * calls initConfig unless UserSession reports the app as launched and not agreed. initConfig fills
 * in default server URLs and registers the messaging API. It then records the network state,
 * creates the message handler, starts push, builds the lock-pattern helper and sets the
 * fingerprint flag. Last, it points MKeySdk at the key server and syncs certificate status.
 */
package com.garlator.ksyunyiqian;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.util.DeviceInfo;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.push.MiMsgHandle;
import com.garlator.ksyunyiqian.widget.fingerprint.FingerprintHelper;
import com.garlator.ksyunyiqian.widget.lock.LockPatternUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * application
 */
public class MyApplication extends MultiDexApplication {
	/**
	 * application context
	 */
	private static Context appContext;

	private static MyApplication instance;
	/**
	 * msg handle
	 */
	private static MiMsgHandle msgHandle;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	public static MiMsgHandle getMsgHandle() {
		return msgHandle;
	}

	/**
	 * Holds a snapshot of DeviceInfo.getNetworkState taken in initConfig; it stays 0 if initConfig
	 * is skipped.
	 */
	public static int networkState = 0;

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}

		return instance;
	}

	private static IWXAPI wxApi;

	public static IWXAPI getWxApi() {
		return wxApi;
	}

	private void registerWxApp() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// 将该app注册到微信
		wxApi.registerApp("YOUR_WX_APP_ID");
	}


	/**
	 * Checks the running processes for the current pid and returns true only when that process's
	 * name equals the package name.
	 */
	private boolean isMainProcess() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = manager.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	private LockPatternUtils lockUtils;
	public LockPatternUtils getLockUtils(){
		return lockUtils;
	}

	public void initConfig(){
		StringUtil.logDebug("application initConfig");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
		// A missing or empty stored URL falls back to the UserSession default before it is logged
		// or used.
		if(BaseUrlStore.getBaseUrl()==null||BaseUrlStore.getBaseUrl().isEmpty()){
			BaseUrlStore.setBaseUrl(UserSession.getDefaultBaseUrl());
		}
		if(UserSession.getServerUrl()==null||UserSession.getServerUrl().isEmpty()){
			UserSession.setServerUrl(UserSession.getDefaultKeyServer());
		}
		StringUtil.logDebug("...... baseUrl = " + BaseUrlStore.getBaseUrl());
		StringUtil.logDebug("...... urlPath = " + BaseUrlStore.getBaseUrlPath());
		if(BaseUrlStore.getBaseUrl() == null || BaseUrlStore.getBaseUrl().isEmpty()){
			if(UserSession.getDefaultBaseUrl() != null && !UserSession.getDefaultBaseUrl().isEmpty()){
				BaseUrlStore.setBaseUrl(UserSession.getDefaultBaseUrl());
			}
		}
		registerWxApp();
		networkState = DeviceInfo.getNetworkState(this);
		SignFlags.getInstance().setLocalSign(false);
		// The handler is created once; later initConfig calls keep the existing one.
		if (msgHandle == null) {
			msgHandle = new MiMsgHandle(getApplicationContext());
		}

		initPush();
		lockUtils = new LockPatternUtils(this);

		//判断是否已经指纹认证过
		if (!UserSession.isFingerprintVerified()) {
			// The fingerprint flag is set only when the helper reports support, and a flag that is
			// already true is left alone.
			FingerprintHelper fingerprintHelper = new FingerprintHelper(this, null);
			if(fingerprintHelper.isSupported()){
				UserSession.setFingerprintVerified(true);
			}
		}

		// MKeySdk is pointed at the key server only when the default host is non-empty and a path
		// exists.
		if(UserSession.getDefaultKeyServer() != null && !UserSession.getDefaultKeyServer().isEmpty() && UserSession.getKeyServerPath() != null) {
			MKeySdk.setServerUrl(UserSession.getDefaultKeyServer(), UserSession.getKeyServerPath());
		}

		SignStatusUtil.syncCertStatus();
	}

	public void initPush() {
		// Push registration happens only in the main process, but the silent logger below is
		// installed in every process that calls initPush.
		if (isMainProcess()) {
			MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
		}

		//关闭Log
		LoggerInterface newLogger = new LoggerInterface() {
			@Override
			public void log(String content, Throwable t) {
			}

			@Override
			public void log(String content) {
			}
		};
		//设置自定义的LoggerInterface为SDK的日志实现方式
		Logger.setLogger(this, newLogger);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These are set before initConfig so that getInstance and getAppContext return this object
		// during setup.
		instance = this;
		appContext = getApplicationContext();
		// initConfig is skipped only when UserSession reports the app as already launched and not
		// agreed.
		if(!UserSession.isLaunched() || UserSession.isAgreed()){
			StringUtil.logDebug("application onCreate initConfig");
			initConfig();
		}
     }
}
