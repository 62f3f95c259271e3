/*
 * Keeps the podcast list screen in step with the audio service while that service plays this
 * screen's playlist. A state change refreshes the list rows, a position change moves the seek bar
 * and current-time text, and an error sets the status text.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Forwards audio service broadcasts to the activity. Registered in onStart and unregistered in
 * onStop.
 */
public class Podcast14496_AudioServiceReceiver extends BroadcastReceiver {
	final Podcast14496 activity;

	public Podcast14496_AudioServiceReceiver(Podcast14496 context) {
		this.activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is dropped unless the service holds this activity's playlist.
		if (this.activity.isPlaylistPlaying()) {
			if ("com.ixritia.maha.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixritia.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is set; onStop sets it to null.
				if (this.activity.seekBar != null) {
					// The seek bar and the time text use the same SEEK_POSITION value; a missing
					// extra reads as 0, which puts both at the start.
					int position = intent.getIntExtra("com.ixritia.maha.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);

					// The time view is looked up lazily and cached in the activity's field; if the
					// layout has no time_current view, findViewById returns null and only the seek
					// bar moves.
					if (this.activity.timeCurrentView == null) {
						this.activity.timeCurrentView = (TextView) this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.timeCurrentView != null) {
						this.activity.timeCurrentView.setText(TimeFormatter.format(position));
					}
				}
			} else if ("com.ixritia.maha.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
				// A null message leaves the status text unchanged, but an empty one is still set.
				if (message != null) {
					this.activity.setStatusText(message);
				}
			}
		}
	}
}
