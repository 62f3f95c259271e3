/*
 * Shows the radio's playback position as text, and on the seek bar when one exists. While the
 * audio service is playing it reposts radio.timeUpdater after 1000 ms, on the seek bar or else on
 * the time view.
 */
package com.ixritia.maha;

final class ProgressUpdater implements Runnable {
    final Radio120874 radio;

    ProgressUpdater(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        if (radio.audioService != null) {

            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 shows the text 0:00, and -1 still goes to setProgress.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }

                // Reposting stops once playback stops, so the loop ends by itself until something
                // posts it again.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000);
            } else {
                // Without a seek bar, the repeat is posted on the time view instead.
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.timeUpdater,
                            1000);
            }
        }
    }
}
