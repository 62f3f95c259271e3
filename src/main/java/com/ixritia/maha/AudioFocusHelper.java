/*
 * Owned by AudioService, which calls requestFocus each time playback starts and abandonFocus when
 * it stops or is destroyed. The system calls onAudioFocusChange back on this same object, which
 * writes the service's focusState field and pauses through pauseIfPlaying. The helper registers
 * itself as the listener, so focus must be given up through the same instance that asked for it.
 */
package com.ixritia.maha;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on the service's behalf and keeps the service's focus state
 * up to date when focus changes. Losing focus pauses a playing track.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        // A null manager makes requestFocus return false and abandonFocus do nothing.
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests lasting focus for the given stream type, such as AudioManager.STREAM_MUSIC (3).
     * Returns true when granted.
     */
    final boolean requestFocus(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus with no expected end, rather than a short interruption.
        return audioManager != null && audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    final void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            // Regaining focus only records it; a track paused by a loss is not resumed here.
            service.focusState = FocusState.Focused;
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Ducking is only recorded; playback goes on and nothing here lowers the volume.
            service.focusState = FocusState.NoFocusCanDuck;
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Lasting and short losses both pause. pauseIfPlaying uses pause(false), so the
            // service stays in the foreground.
            service.focusState = FocusState.NoFocusNoDuck;
            service.pauseIfPlaying();
            break;
        default:
            // Any other code is ignored.
            break;
        }
    }
}
