/*
 * Static hooks that the screens call at each lifecycle step, on back presses, on list restarts and
 * while laying out content. Every hook here returns without doing anything, so the order of calls
 * has no effect. Only runWithTransition acts: it runs the given runnable at once, on the calling
 * thread.
 */
package com.ixritia.maha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN. In the app this is the hook into an ad and analytics service, which is not rebuilt
 * here. Every call does nothing, except runWithTransition, which runs its runnable at once (there
 * is no ad to show first).
 */
final class LifecycleHelper {

    private LifecycleHelper() {
    }

    static void activityCreated(Activity activity) {
    }

    static void activityStarted(Activity activity) {
    }

    static void activityResumed(Activity activity) {
    }

    static void activityPaused(Activity activity) {
    }

    static void activityStopped(Activity activity) {
    }

    static void activityDestroyed(Activity activity) {
    }

    static void activityBackPressed(Activity activity) {
    }

    /**
     * Called when a list screen restarts with an expandable playlist.
     */
    static void update() {
    }

    /**
     * Where the service would place its banner in the screen's content layout.
     */
    static void setupLayout(Activity activity, LinearLayout contentLayout) {
    }

    /**
     * Runs the runnable; the service would show its transition first.
     */
    static void runWithTransition(Activity activity, Runnable runnable) {
        // The runnable runs synchronously, so the caller's next line runs only after it returns.
        runnable.run();
    }
}
