/*
 * Checks and requests runtime permissions and reports results through callbacks. hasPermissions
 * uses the application context stored by init, which must run first, and treats every permission
 * as held below Android M. A request runs in PermissionActivity, which reads the shared static
 * instance. It may show a rationale and finish early. Otherwise it asks for the listed
 * permissions, sorts the result into granted, denied and denied-forever lists, then calls and
 * clears the callbacks.
 */
package com.garlator.ksyunyiqian.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.Set;

public final class PermissionUtils {

    public interface SimpleCallback {

        void onAllGranted();

        void onDenied();
    }

    public interface PermissionCallback {

        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever,
                      List<String> permissionsDenied);
    }

    public interface RationaleListener {

        void onRationale(Activity activity);
    }

    public interface RationaleRequester {

        void requestRationale(RationaleCallback callback);

        interface RationaleCallback {
        }
    }

    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The rationale listener runs before super.onCreate. The activity finishes without
            // asking for anything when handleRationale reports that a rationale was shown.
            if (instance.rationaleListener != null) {
                instance.rationaleListener.onRationale(this);
            }
            super.onCreate(savedInstanceState);
            if (instance.handleRationale(this)) {
                finish();
                return;
            }
            if (instance.permissions != null) {
                int size = instance.permissions.size();
                // Request code 1 is fixed. onRequestPermissionsResult ignores the code and the
                // arrays and re-reads each permission's state instead.
                requestPermissions(instance.permissions.toArray(new String[size]), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions,
                                               int[] grantResults) {
            instance.handleResult(this);
            finish();
        }
    }

    private static PermissionUtils instance;

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private Set<String> allPermissions;
    private List<String> deniedForeverPermissions;
    private List<String> deniedPermissions;
    private List<String> grantedPermissions;
    private List<String> permissions;
    private PermissionCallback permissionCallback;
    private RationaleListener rationaleListener;
    private RationaleRequester rationaleRequester;
    private SimpleCallback simpleCallback;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Return whether <em>APP</em> has <em>{@code permissions}</em>.
     */
    public static boolean hasPermissions(final String... permissions) {
        // Stops at the first missing permission. With no arguments the loop does not run and the
        // result is true.
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below M permissions are granted at install time, so the check short-circuits to true without
     * touching appContext.
     */
    private static boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || android.support.v4.content.ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean handleRationale(Activity activity) {
        boolean shown = false;
        // Only the first permission that wants a rationale triggers the requester. The requester
        // is cleared whether or not one was shown, so it is asked once per request.
        if (rationaleRequester != null) {
            for (String permission : permissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    classifyPermissions(activity);
                    rationaleRequester.requestRationale(new RationaleRequester.RationaleCallback() {});
                    shown = true;
                    break;
                }
            }
            rationaleRequester = null;
            return shown;
        }
        return shown;
    }

    private void classifyPermissions(Activity activity) {
        for (String permission : permissions) {
            if (hasPermission(permission)) {
                grantedPermissions.add(permission);
            } else {
                deniedPermissions.add(permission);
                // A denied permission for which the system no longer offers a rationale is also
                // marked denied forever, so it appears in both denied lists.
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    deniedForeverPermissions.add(permission);
                }
            }
        }
    }

    private void invokeCallbacks() {
        if (simpleCallback != null) {
            // Counts as all granted when no permissions were asked, or when the granted list is as
            // long as allPermissions. For example, asking for two and granting one gives sizes 2
            // and 1, so onDenied fires instead. If neither branch applies, no callback runs, but
            // the callback is still cleared.
            if (permissions.size() == 0 || allPermissions.size() == grantedPermissions.size()) {
                simpleCallback.onAllGranted();
            } else if (!deniedPermissions.isEmpty()) {
                simpleCallback.onDenied();
            }
            simpleCallback = null;
        }
        if (permissionCallback != null) {
            if (permissions.size() == 0
                    || allPermissions.size() == grantedPermissions.size()) {
                permissionCallback.onGranted(grantedPermissions);
            } else if (!deniedPermissions.isEmpty()) {
                permissionCallback.onDenied(deniedForeverPermissions, deniedPermissions);
            }
            permissionCallback = null;
        }

        rationaleRequester = null;
        rationaleListener = null;
    }

    private void handleResult(Activity activity) {
        classifyPermissions(activity);
        invokeCallbacks();
    }
}
