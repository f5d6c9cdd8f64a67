/*
 * Receives the session start and end that LifecycleTracker derives from activity counts.
 */
package com.utility.ly.report;

public interface SessionListener {
    void onSessionStart();

    void onSessionEnd();
}
