/*
 * Wraps an activity start in a Runnable so it can be handed to code that runs it later. The
 * activity and intent are held until then.
 */
package com.ixritia.maha;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for LifecycleHelper.runWithTransition.
 */
final class DelayedIntentRunnable implements Runnable {
    final Activity activity;
    final Intent intent;

    DelayedIntentRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
