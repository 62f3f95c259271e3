/*
 * Takes the playlists the manager loads or expands and puts them on the podcast list screen. Each
 * result replaces the activity's playlist, gets repeat off and the screen's shuffle mode, is
 * synced with the service and shown in the list. It is handed to the audio service when that
 * service had no list or the same one. A failed load starts an expand, and an expand error hides
 * the refresh progress. The playlist comes from the manager's static getCurrentPlaylist, not from
 * the intent.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity.
 */
public class Podcast14496_PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast14496 activity;

	public Podcast14496_PlaylistManagerReceiver(Podcast14496 context) {
		this.activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// canPlay is computed before the playlist is replaced, so it compares the service's
			// list with the old one.
			boolean canPlay = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null
						|| this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));    
			// Repeat is always forced OFF here, whatever the playlist held, while shuffle keeps
			// the screen's current mode.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			Playlist currentPlaylist = Podcast14496_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the screen, the service and the menu untouched.
			if (currentPlaylist != null) {
				this.activity.playlist = currentPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.syncWithService(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				// A loaded list is saved back here. The expanded case does not save, because the
				// expand request already asked the manager to do so.
				this.activity.savePlaylist();
				// When canPlay is false the service is on another list, which is left alone; e.g.
				// a service with no playlist gets this one and player type 2.
				if (canPlay) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.setPlayerType(2);
				}
				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to a full expand.
			this.activity.expandPlaylist();
		} else if ("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean canPlay = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null
						|| this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist));    
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			Playlist currentPlaylist = Podcast14496_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.activity.playlist = currentPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.syncWithService(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				if (canPlay) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.setPlayerType(2);
				}
				this.activity.invalidateOptionsMenu();
			}
			// The refresh progress is hidden even when no playlist was returned, unlike in the
			// loaded branch, which never hides it.
			this.activity.hideRefreshProgress();
		} else if ("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do
		} else if ("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.ixritia.maha.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for an unknown status name.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				// Only ERROR_EXPANDING has an effect; every other status is accepted and ignored.
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
