/*
 * Runs one fingerprint check: identify first asks isAvailable, which needs isSupported, then
 * starts authenticate with a fresh CancellationSignal and an anonymous callback that counts
 * mismatches and maps the framework's results onto BaseFingerprint.FingerprintCallback. That
 * callback's state lives per call, so each identify starts at zero failures. A SecurityException
 * from the manager is read as no sensor or no enrolled finger.
 */
package com.garlator.ksyunyiqian.widget.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import com.garlator.ksyunyiqian.widget.fingerprint.base.BaseFingerprint;

/**
 * The device's fingerprint sensor through the framework FingerprintManager (API 23+). Callbacks
 * arrive on the given handler, or on the main thread when it is null.
 */
public class FingerprintHelper {

    private final FingerprintManager manager;
    private final Handler handler;

    public FingerprintHelper(Context context, Handler handler) {
        // Below API 23 the manager stays null, which isSupported reads as no sensor.
        this.manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
        this.handler = handler;
    }

    /** The device has a sensor. */
    public boolean isSupported() {
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The device has a sensor and at least one enrolled finger. */
    public boolean isAvailable() {
        try {
            return isSupported() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Waits for a finger; after maxAvailableTimes mismatches the check ends with onFailed(false). */
    public void identify(final int maxAvailableTimes, final BaseFingerprint.FingerprintCallback callback) {
        if (!isAvailable()) {
            callback.onFailed(false);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            // failures counts mismatches in this check; started records that the sensor has read a
            // finger, which tells a lockout at start from one during the check.
            private int failures;
            private boolean started;

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                started = true;
                callback.onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                started = true;
                failures++;
                if (failures >= maxAvailableTimes) {
                    // Once the signal is cancelled, any error that follows is dropped at the top
                    // of onAuthenticationError, so onFailed comes once. With maxAvailableTimes 3:
                    // onNotMatch(2), onNotMatch(1), then onFailed(false).
                    signal.cancel();
                    callback.onFailed(false);
                } else {
                    callback.onNotMatch(maxAvailableTimes - failures);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancels, whether by this code or reported by the system, end the check with no
                // callback.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || signal.isCanceled()) {
                    return;
                }
                boolean locked = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                if (locked && !started) {
                    callback.onStartFailedByDeviceLocked();
                } else {
                    callback.onFailed(locked);
                }
            }
        }, handler);
    }
}
