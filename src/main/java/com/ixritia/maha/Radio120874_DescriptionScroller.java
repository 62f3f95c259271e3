/*
 * Keeps the screen and the view to scroll; run reads trackInfoScrollY only when it executes, so
 * the offset at that moment is used, not the one at construction.
 */
package com.ixritia.maha;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the offset it had before the screen was recreated
 * (trackInfoScrollY). Posted to the scroll view, so it runs once its content is laid out.
 */
final class Radio120874_DescriptionScroller implements Runnable {
    final Radio120874 radio;
    final ScrollView scrollView;

    Radio120874_DescriptionScroller(Radio120874 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
