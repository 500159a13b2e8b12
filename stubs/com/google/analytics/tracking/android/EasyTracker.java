package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for the analytics SDK's tracker (the analytics service is not part of this build):
 * records and sends nothing.
 */
public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
