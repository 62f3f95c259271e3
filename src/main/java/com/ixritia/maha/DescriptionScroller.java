/*
 * Holds the screen and its scroll view, and reads trackInfoScrollY only when run, so the offset
 * used is the screen's value at that time. Only the vertical offset is restored; x is always 0.
 */
package com.ixritia.maha;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the offset it had before the screen was recreated
 * (trackInfoScrollY). Posted to the scroll view, so it runs once its content is laid out.
 */
final class DescriptionScroller implements Runnable {
    final Podcast14496 podcast;
    final ScrollView scrollView;

    DescriptionScroller(Podcast14496 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
