/*
 * Stand-in for the Huawei HMS Scan Kit's OnResultCallback, written from the app's calls
 * (ScanActivity registers one on RemoteView).
 *
 * What it does: the listener for codes found by the camera view. The stand-in RemoteView has no
 * camera, so it never calls it.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {

    void onResult(HmsScan[] result);
}
