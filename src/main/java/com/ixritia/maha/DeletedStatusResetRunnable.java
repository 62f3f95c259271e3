/*
 * Reads the episode screen from the receiver only when run. It then redraws the status for
 * whichever URI that screen shows at that moment, not when the runnable was posted.
 */
package com.ixritia.maha;

/**
 * Replaces the episode screen's "deleted" message with the shown track's cache status.
 */
final class DeletedStatusResetRunnable implements Runnable {
    final Podcast14496_Episode_AudioCacheServiceReceiver receiver;

    DeletedStatusResetRunnable(Podcast14496_Episode_AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Podcast14496_Episode episode = receiver.episode;
        episode.updateStatusFromCache(episode.getCurrentUri());
    }
}
