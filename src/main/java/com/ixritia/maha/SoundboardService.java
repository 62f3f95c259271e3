/*
 * A soundboard playback service built on AudioService. Its playback callbacks do nothing, and it
 * maps soundboard action strings received by onStartCommand to the base class's play, pause, skip,
 * stop, rewind and URL operations. A play request while a sound is already playing restarts that
 * sound from the beginning. The service returns START_NOT_STICKY, so the system does not recreate
 * it after killing it.
 */
package com.ixritia.maha;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	protected final void onPlaybackStarted() {
		
	}
	
	@Override
	protected final void onPlaybackStopped() {
		
	}
	
	@Override
	protected final void onPlaybackPaused() {
		
	}
	
	@Override
	protected final void onSourceSelected(String sourceTitle) {
		
	}

	@Override
	protected final void onSourceSelectedAt(String sourceTitle, long positionInMilliseconds) {
		
	}

	@Override
	final void onPlayRequested(Intent intent) {
		// Rewinds only when a player exists, is playing and supports seeking. Otherwise the
		// request goes straight to the base class.
		if (playerState == PlayerState.Playing && player != null && player.supports(PlayerOperation.SEEK_TO)) {
			player.seekTo(0);
		}
		super.onPlayRequested(intent);
	}

	@Override
	final void refreshAudioFocus() {
		// Asks for music-stream focus only when not already focused. The state changes only if the
		// request is granted, so a refused request is tried again on the next call.
		if (focusState != FocusState.Focused) {
			if (audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = FocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final int getAudioType() {
		return 1;
	}

	@Override
	final int getSourceType() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		return "com.ixritia.maha.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.ixritia.maha.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.ixritia.maha.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.ixritia.maha.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.ixritia.maha.soundboard.action.REWIND";
	}
	@Override
	protected final void onPlaybackReset() {
		
	}

	@Override
	public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
	}
	
    @Override
    public void onPrepared(MediaPlayer mp) {
    	// The state is set to Playing before the notification is updated and the player is
    	// started.
    	setPlayerState(PlayerState.Playing);
		updateNotification(getCurrentTitle() + " (" + 
				getString(R.string.audio_notification_playing) + ")");
		startPlayer();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixritia.maha.soundboard.action.PLAY".equals(action)) {
				onPlayRequested(intent);
			} else if ("com.ixritia.maha.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.ixritia.maha.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.ixritia.maha.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.ixritia.maha.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.ixritia.maha.soundboard.action.URL".equals(action)) {
				playFromUrl(intent);
			} else if ("com.ixritia.maha.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.ixritia.maha.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			} 
		}
		// Unknown actions and a null intent are ignored.
		return Service.START_NOT_STICKY;
	}

}
