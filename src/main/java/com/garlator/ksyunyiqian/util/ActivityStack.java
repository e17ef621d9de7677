/*
 * Keeps one shared, ordered map of open screens by key so that a sign-out can finish them all.
 * Putting under a key already present replaces the earlier screen, which then is not finished by
 * finishAll.
 */
package com.garlator.ksyunyiqian.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The open screens, each under a key (its local class name), so that a sign-out can close them all.
 */
public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final Map<String, Activity> activities = new LinkedHashMap<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(String key, Activity activity) {
        activities.put(key, activity);
    }

    public synchronized void removeActivity(String key) {
        activities.remove(key);
    }

    public void finishAll() {
        ArrayList<Activity> open;
        // Copying and clearing under the lock, then finishing outside it, keeps any removal made
        // while screens finish from changing the list being walked.
        synchronized (this) {
            open = new ArrayList<>(activities.values());
            activities.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
