/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), written from the app's calls:
 * new RxPermissions(activity).request(permission, ...).subscribe(granted -> ...) in HomeActivity,
 * NodeConfigActivity, ScanActivity and MineSealActivity.
 *
 * What it does: request(...) returns an Observable<Boolean>. When it is subscribed it checks the
 * permissions with ContextCompat.checkSelfPermission; if all are granted it emits true at once,
 * otherwise it asks the activity for the missing ones through a small headless fragment
 * (RxPermissionsFragment) and emits true only if every requested permission was granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits once: true if all the permissions are (or become) granted, false otherwise. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                final List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                RxPermissionsFragment fragment = attachFragment();
                if (fragment == null) {
                    // The activity is going away; nothing can be asked any more.
                    emitter.onNext(false);
                    emitter.onComplete();
                    return;
                }
                fragment.requestPermissions(missing.toArray(new String[0]), emitter);
            }
        });
    }

    private RxPermissionsFragment attachFragment() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
