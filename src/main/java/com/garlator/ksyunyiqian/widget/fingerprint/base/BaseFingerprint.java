package com.garlator.ksyunyiqian.widget.fingerprint.base;

/**
 * What a fingerprint check reports to its caller.
 */
public class BaseFingerprint {

    public interface FingerprintCallback {
        /** The finger matched. */
        void onSucceed();

        /** The finger did not match; availableTimes tries are left. */
        void onNotMatch(int availableTimes);

        /** The check ended without a match; deviceLocked when the sensor locked itself out. */
        void onFailed(boolean deviceLocked);

        /** The sensor was already locked out when the check began. */
        void onStartFailedByDeviceLocked();
    }
}
