package com.garlator.ksyunyiqian.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Guards against performing UI work on an Activity that has already finished
 * or been destroyed.
 */
public class ContextUtil {
    /**
     * Returns true if the context is still usable for UI actions.
     * For contexts that are Activities or wrap Activities, that Activity must be
     * neither finishing nor destroyed.
     *
     * @param context caller context; may be Activity or other context
     * @return false if the underlying activity is finishing or destroyed
     */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return !isActivityFinished((Activity) context);
        }
        // Only one level of wrapping is unwrapped. An Activity nested two wrappers deep is not
        // found, and the context counts as alive.
        if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context base = wrapper.getBaseContext();
            if (base instanceof Activity) {
                return !isActivityFinished((Activity) base);
            }
        }
        // Contexts with no Activity behind them, such as the Application, are always treated as
        // alive.
        return true;
    }

    private static boolean isActivityFinished(Activity activity) {
        if (activity == null) {
            return true;
        }
        return activity.isFinishing() || activity.isDestroyed();
    }
}
