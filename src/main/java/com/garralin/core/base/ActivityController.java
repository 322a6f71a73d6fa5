/*
 * Tracks live activities for sign-out. BaseImmersiveActivity adds itself in onCreate and removes
 * itself in onDestroy; both calls are package-private.
 */
package com.garralin.core.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, so that a sign-out can close them all.
 */
public class ActivityController {
    private static final ActivityController instance = new ActivityController();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityController getInstance() {
        return instance;
    }

    void addActivity(Activity activity) {
        activities.add(activity);
    }

    void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void onAllFinish() {
        // Iterates over a copy so that changes to the list can't break the loop. The clear
        // afterwards drops entries whose onDestroy hasn't run yet.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
