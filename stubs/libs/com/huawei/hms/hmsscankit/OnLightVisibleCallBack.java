/*
 * Stand-in for the Huawei HMS Scan Kit's OnLightVisibleCallBack, written from the app's calls
 * (ScanActivity registers one on RemoteView).
 *
 * What it does: the listener told when the flashlight button should show (dark scene). The
 * stand-in RemoteView has no camera, so it never calls it.
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {

    void onVisibleChanged(boolean visible);
}
