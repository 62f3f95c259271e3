/*
 * Mirrors the audio service's broadcasts on the radio screen by writing straight into the
 * activity's fields and views. STATE_CHANGED picks the UI for the new PlayerState and then redraws
 * the list; POSITION_CHANGED moves the seek bar and time text; NOW_PLAYING_TEXT_CHANGED and ERROR
 * set the title. Views and the ticker may be null, so each is checked before use.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives broadcasts containing status messages from the audio service.
 */
public class Radio120874_AudioServiceReceiver extends BroadcastReceiver {
	final Radio120874 activity;
	
	public Radio120874_AudioServiceReceiver(Radio120874 radio) {
		activity = radio;
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// All broadcasts are ignored unless the service holds this activity's playlist.
		if(activity.isPlayingPlaylist()) {
			if("com.ixritia.maha.broadcast.STATE_CHANGED".equals(action)) {
				// Update the title, seek bar, time and play/pause buttons for the new state.
				String stateString = intent.getStringExtra("com.ixritia.maha.extra.STATE");
				// The STATE extra must be a PlayerState constant name. valueOf throws on null or
				// an unknown name.
				PlayerState state = PlayerState.valueOf(stateString);
				switch(state) {
				// Unlike Preparing, Stopped looks the seek bar up when it has not been found yet,
				// so the reset to zero still reaches it.
				case Stopped:
					
					if(activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if(activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// When stopped, the title is cleared unless it already shows the no_track
					// placeholder.
					if(activity.statusText != null) {
						if(!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;
				// Playing changes no seek bar or time text here; those follow POSITION_CHANGED
				// broadcasts.
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					if(activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					break;
				case Preparing:
					// The title comes from the service, not the intent, and is skipped when no
					// service is bound.
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);
					if(activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					// Only a seek bar already found is reset here; the time text is reset either
					// way.
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused starts the ticker. Every other state stops it and leaves the time
					// view visible.
					if(activity.progressTicker != null) {
						activity.progressTicker.start();
					}
					break;
				// Other states change no views, but the list below is still redrawn.
				default:
					break;
				}
				// Redraw after any state change so the row indicators follow the player.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.ixritia.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only if it was already found. The time text is updated either
				// way.
				if(activity.seekBar != null) {
					// The position is both the bar's progress and a time in milliseconds, so 65000
					// puts the bar at 65000 and the text at 1:05.
					int position = intent.getIntExtra("com.ixritia.maha.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int seekPosition = intent.getIntExtra("com.ixritia.maha.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An absent extra reads as null and takes the placeholder path below.
				String trackTitle = intent.getStringExtra("com.ixritia.maha.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, any other title is
				// blanked.
				if(trackTitle == null || trackTitle.length() == 0) {
					trackTitle = activity.getString(R.string.no_track);
				} else {
					if(activity.audioService != null) {
						PlayerState state = activity.audioService.getPlayerState();
						// A Stopped service blanks the new title only when statusText is set and
						// differs from the no_track placeholder.
						if(state == PlayerState.Stopped) {
							if(activity.statusText != null) {
								if(!activity.statusText.equals(activity.getString(R.string.no_track))) {
									trackTitle = "";
								}
							}
						}
					}
				}
				activity.setTrackTitle(trackTitle);
			} else if("com.ixritia.maha.broadcast.TRACK_CHANGED".equals(action)) {
				// No action needed for track changes.
			} else if("com.ixritia.maha.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String errorText = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
				if(errorText != null) {
					activity.setTrackTitle(errorText);
				}
			}
		}
	}
}
