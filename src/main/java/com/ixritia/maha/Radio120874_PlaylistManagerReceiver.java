/*
 * Reacts to the playlist manager's broadcasts for the radio screen. On a loaded or expanded
 * playlist it takes the manager's current playlist as the screen's, sets repeat and shuffle,
 * reconciles it with the playlist the audio service holds, and rebinds the list; a load is also
 * saved back and the UI refreshed. A missing saved playlist triggers expansion, and an expansion
 * error hides the refresh spinner.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the playlist manager loads or expands, and hides the refresh spinner when
 * expansion ends.
 */
public class Radio120874_PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio120874 activity;
	
	public Radio120874_PlaylistManagerReceiver(Radio120874 radio) {
		activity = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Get the updated playlist from the playlist manager and apply the repeat and shuffle modes.
			boolean serviceWasPlayingThePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// Repeat is always reset to OFF here; shuffle keeps the screen's current mode.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist p = Radio120874_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager leaves the screen, the service and the list
			// untouched.
			if(p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				if(activity.audioService != null && p != null) {
					boolean updateService = true;
					Playlist playingPlaylist = activity.audioService.getPlaylist();
					// With no service playlist, updateService stays true and the service simply
					// receives p.
					if(playingPlaylist != null) {
						// When the service holds an equivalent but not identical playlist, its
						// current track is carried into the new one. This goes by index if the
						// item still matches, otherwise by item, then by URI. For example, if the
						// playing item moved from index 4 to 5, the new current index is 5.
						if(!playingPlaylist.isIdenticalTo(activity.playlist)) {
							if(playingPlaylist.isSameAs(p)) {
								// The service's index is trusted only while its item is the one
								// the service is playing; otherwise that item is looked up in p.
								int currentTrack = playingPlaylist.getCurrentIndex();
								if(currentTrack == -1 || !AudioItem.isSameItem(playingPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
									AudioItem playingItem = activity.audioService.getCurrentItem();
									if(playingItem != null) {
										currentTrack = p.indexOf(playingItem);
										if(currentTrack == -1) {
											currentTrack = p.indexOfUri(playingItem.getUri());
										}
									} else {
										// No current item gives -1, which isValidIndex rejects, so
										// p keeps its own index.
										currentTrack = -1;
									}
								}

								// -1 or any invalid index leaves the new playlist's current index
								// unchanged.
								if(p.isValidIndex(currentTrack)) {
									p.setCurrentIndex(currentTrack);
								}
							} else {
								// The service is playing another playlist; leave it alone.
								updateService = false;
							}
						}
						// Identical playlists also reach here, so whenever the service already had
						// a playlist and p is handed over, p takes the service's player state.
						if(updateService) {
							p.setPlayerState(activity.audioService.getPlayerState());
						}
					}
					// Player type 3 is set together with every playlist handed to the service.
					if(updateService) {
						activity.audioService.setPlaylist(p);
						activity.audioService.setPlayerType(3);
					}
				}
				// The list is rebound in every case, even when the service kept another playlist.
				activity.bindPlaylistToList(activity.getListView());
				// The loaded playlist is written back through the manager.
				activity.savePlaylist();
				
				// The flag was taken before activity.playlist was replaced, so it refers to the
				// old playlist; when true, the service gets the new one even if updateService was
				// false above.
				if(serviceWasPlayingThePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
				activity.refreshPlaybackUi();
				if(activity.audioService != null) {
					if(activity.isPlayingPlaylist()) {
						// A paused service restarts the ticker so the display matches the paused
						// state.
						if(activity.audioService.getPlayerState() == PlayerState.Paused) {
							// The ticker starts only for a paused service on this screen's
							// playlist; other states leave it as refreshPlaybackUi left it.
							if(activity.progressTicker != null) {
								activity.progressTicker.start();
							}
						}
					}
				}
			}
		} else if("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist, so it is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Get the updated playlist from the playlist manager and apply the repeat and shuffle modes.
			boolean serviceWasPlayingThePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// Same reconciliation as PLAYLIST_LOADED, except that the result is not saved and
			// neither the UI refresh nor the paused-ticker restart follows.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist p = Radio120874_PlaylistManager.getCurrentPlaylist();
			if(p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				if(activity.audioService != null && p != null) {
					boolean updateService = true;
					Playlist playingPlaylist = activity.audioService.getPlaylist();
					if(playingPlaylist != null) {
						if(!playingPlaylist.isIdenticalTo(activity.playlist)) {
							if(playingPlaylist.isSameAs(p)) {
								int currentTrack = playingPlaylist.getCurrentIndex();
								if(currentTrack == -1 || !AudioItem.isSameItem(playingPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
									AudioItem playingItem = activity.audioService.getCurrentItem();
									if(playingItem != null) {
										currentTrack = p.indexOf(playingItem);
										if(currentTrack == -1) {
											currentTrack = p.indexOfUri(playingItem.getUri());
										}
									} else {
										currentTrack = -1;
									}
								}

								// Same index carry-over as on load: an invalid index leaves p's
								// own current index.
								if(p.isValidIndex(currentTrack)) {
									p.setCurrentIndex(currentTrack);
								}
							} else {
								// The service is playing another playlist; leave it alone.
								updateService = false;
							}
						}
						if(updateService) {
							p.setPlayerState(activity.audioService.getPlayerState());
						}
					}
					if(updateService) {
						activity.audioService.setPlaylist(p);
						activity.audioService.setPlayerType(3);
					}
				}
				activity.bindPlaylistToList(activity.getListView());
				
				if(serviceWasPlayingThePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
			}

			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshSpinner();
		} else if("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A missing STATUS extra is ignored.
			String errorCode = intent.getStringExtra("com.ixritia.maha.PlaylistManager.extra.STATUS");
			if(errorCode != null) {
				// The STATUS extra must be a PlaylistStatus name. valueOf throws on unknown
				// values.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);
				// Only ERROR_EXPANDING hides the spinner; other statuses leave it as it is.
				switch(playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
