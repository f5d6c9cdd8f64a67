/*
 * Turns activity start and stop callbacks into session events for a SessionListener by counting
 * how many activities are currently started. The listener hears onSessionEnd when the count falls
 * to zero, and onSessionStart when it rises back to one after such a drop. Every other activity
 * and component callback does nothing.
 */
package com.utility.ly.report;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    private SessionListener listener;

    private int startedActivities;
    /**
     * Starts false, so the very first activity start after construction raises no onSessionStart;
     * only a start that follows a drop to zero does.
     */
    private boolean inBackground;

    public LifecycleTracker(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedActivities++;
        if (this.startedActivities == 1 && this.inBackground) {
            this.inBackground = false;
            this.listener.onSessionStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedActivities--;
        if (this.startedActivities == 0) {
            this.inBackground = true;
            this.listener.onSessionEnd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
