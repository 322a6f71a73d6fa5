/*
 * Keeps a static list of activities, without duplicates. finishAll() finishes every activity not
 * already finishing and then empties the list.
 */
package com.garralin.landprotect_cq.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities the main screen gathers, closed together when it goes.
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        // contains() stops the same activity being listed twice when it is added again.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied after finishing, so it no longer holds references to finished
        // activities.
        activities.clear();
    }
}
