/*
 * Toggles the radio's current-time view between visible and invisible on each run. It flips the
 * shared blinkVisible flag after applying it, and does nothing while the view is null.
 */
package com.ixritia.maha;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Radio120874 radio;

    BlinkRunnable(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);

            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
