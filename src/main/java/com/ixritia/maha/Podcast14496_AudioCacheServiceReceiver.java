/*
 * Dispatches audio cache broadcasts by action to the podcast list activity. Status changes and a
 * reloaded cache file refresh the list rows. A finished or already cached download of a playlist
 * track can start playback through AudioService. A deletion or an error shows a toast, and a
 * cancellation is ignored. The receiver reads and writes the activity's playlist, audioService and
 * cacheLoadTask fields directly, and a null playlist makes every URI-based branch do nothing.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Relays audio cache broadcasts to the activity it was built with. Registered in onStart and
 * unregistered in onStop.
 */
public class Podcast14496_AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields and list adapter every branch uses, fixed at construction.
	 */
	final Podcast14496 activity;

	public Podcast14496_AudioCacheServiceReceiver(Podcast14496 context) {
		this.activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The cast assumes the list adapter is a BaseAdapter; notifying it makes the list
			// redraw its rows with the new status.
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// An absent or empty FROM_URI ends handling here, so no lookup and no playback follow.
			String uri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// Broadcasts for uris that are not in this playlist are ignored.
				int trackIndex = this.activity.playlist != null? 
						this.activity.playlist.indexOfUri(uri) : -1;
				if (trackIndex != -1) {
					// Only downloads requested with AUTOPLAY true start playback. The bind
					// afterwards gives the activity the service if it was not bound yet.
					boolean autoPlay = intent.getBooleanExtra("com.ixritia.maha.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (this.activity.audioService != null) {
							// When the service is already bound, it is given this playlist and
							// player type 2 before the PLAY intent is started, so it holds the
							// list that TRACK_INDEX refers to.
							this.activity.audioService.setPlaylist(this.activity.playlist);
							AudioService audioService = this.activity.audioService;
							audioService.setPlayerType(2);
							audioService.setAutoPlay(true);
						}
						// The PLAY intent is sent whether or not the service is bound, carrying
						// the track's playlist index and the same player type 2; e.g. a URI at
						// index 3 yields TRACK_INDEX 3.
						Intent serviceIntent = new Intent("com.ixritia.maha.audio.action.PLAY", null,
								this.activity, AudioService.class);
						serviceIntent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
						this.activity.startService(serviceIntent);
						this.activity.bindAudioService();
					}
				}
			}
		} else if ("com.ixritia.maha.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// Deletion only shows a toast, and only for a URI found in this playlist; the list
				// is not refreshed here.
				boolean found = this.activity.playlist != null &&
						this.activity.playlist.indexOfUri(uri) != -1;
				if (found) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.ixritia.maha.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			// Only this podcast's cache file triggers a reload; LOADED broadcasts for other files
			// are ignored.
			if (fileName != null && fileName.equals("Podcast14496_cache.dat")) {
				// A new CacheLoadTask replaces the activity's previous one on every matching
				// LOADED broadcast and is started at once; the list is then refreshed right away,
				// without waiting for the task.
				this.activity.cacheLoadTask = new CacheLoadTask(this.activity);
				if (this.activity.cacheLoadTask != null) {
					this.activity.cacheLoadTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.ixritia.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			// nothing to do
		} else if ("com.ixritia.maha.AudioCache.broadcast.ERROR".equals(action)) {
			// Errors without a message are silent; a non-empty message is shown unchanged in a
			// long toast.
			String message = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
			if (message != null && message.length() > 0) {
				Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
