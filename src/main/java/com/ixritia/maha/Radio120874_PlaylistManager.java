/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * and keeps it only if it is new enough, EXPAND builds a longer playlist from the current one plus
 * string-array resources and can then save it, and SAVE writes the current playlist to a file. A
 * successful load or expansion is kept in a static field that other classes in the package read.
 * Each step writes its status both to a field and to private SharedPreferences, so other
 * components can poll progress through readStatus and the is... helpers. Each outcome is announced
 * by a broadcast. CANCEL is handled as soon as it arrives, by setting flags that a running job
 * checks when its load or build returns.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio120874_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is set only by a successful LOAD or EXPAND,
	 * and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the same value as the last status written to preferences. Broadcast STATUS extras and
	 * onDestroy read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may cancel this
	 * object while the worker thread is using it.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Set by CANCEL in onStartCommand. It is checked after each load and before and after each
	 * build.
	 */
	private volatile boolean cancelled;

	public Radio120874_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio120874_PlaylistManager");		
	}
	
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds, or until setCurrentPlaylist stores one.
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded and passed the age check. A cancelled load sets no
	 * status, so it stays LOADING; a file that holds no playlist is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Assigned to the field before loading starts, so a CANCEL or onDestroy arriving mid-load
		// can mark this instance cancelled.
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null) {
			try {			
				// Read before the load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
								
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// For example, a file modified two hours earlier, checked against the default
					// one-day limit, has age 7,200,000, which is at most 86,400,000, so it is
					// FRESH. A modification time later than now gives a negative age, which is
					// STALE.
					long age = now - playlistFile.lastModified;
					// A non-positive maximum age accepts the playlist regardless of its age
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs )) {
						playlist = playlistFile.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
										
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preference file and the STATUS key must match the ones used in setStatus.
		String preferencesId = "com.ixritia.maha.Radio120874.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(preferencesId, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename saves nothing and reports ERROR_SAVING
		// with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy can see it. onDestroy does not cancel it while the
			// status is SAVING.
			playlistFile = new PlaylistFile(playlist);			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent statusIntent = new Intent();
					statusIntent.setAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(statusIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	/**
	 * Updates the field first, because broadcastError reads it. commit writes to disk
	 * synchronously, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String preferencesId = "com.ixritia.maha.Radio120874.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(preferencesId, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses whatever status was set last, so callers call setStatus before this method.
		statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(statusIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.cancelState = CancelState.CANCELLED;
			}
		}
		// Stops any build that is still pending or running when the service is destroyed.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixritia.maha.Radio120874.PlaylistManager.action.LOAD".equals(action)) {
				// Set before anything else so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME");
								
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.ixritia.maha.PlaylistManager.extra.MAX_AGE_MILLISECS"
						, DateUtils.DAY_IN_MILLIS
						);
				
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a CANCEL is thrown away. The expander check can also match a
					// builder left over from an earlier EXPAND in this service instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (loadedPlaylist == null) {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.STATUS", status.name());
						statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(statusIntent);
					} else if (loadedPlaylist != null) {						
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, and before the
						// broadcast, so receivers that call getCurrentPlaylist see the new one.
						currentPlaylist = loadedPlaylist;
						statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(statusIntent);
					}
				}
				
			} else if ("com.ixritia.maha.Radio120874.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands a snapshot of the shared playlist. If no playlist is loaded, it reports
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistBuilt = null;
				Playlist basicPlaylist = currentPlaylist;				
				
				if (basicPlaylist != null) {
					Resources res = null;
					String playlistId = basicPlaylist.getId();
					// A missing resource-id extra stays 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra(
							"com.ixritia.maha.PlaylistManager.extra.FILES_RES_ID"
							, 0);

					int titlesResID = intent.getIntExtra(
							"com.ixritia.maha.PlaylistManager.extra.TITLES_RES_ID"
							, 0);
					
					int descriptionsResID = intent.getIntExtra(
							"com.ixritia.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
							, 0);
					
					int trackTypesResID = intent.getIntExtra(
							"com.ixritia.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					
					String expandedPlaylistFilename = intent
										.getStringExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME");
					
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(expandedPlaylistFilename)
										&& intent.getBooleanExtra(
												"com.ixritia.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
												, false)
											;

					if (cancelled) {
						// Nothing is built; reported once, below.
					} else if (basicPlaylist != null) {
						res = getResources();
						if (res != null) {
							
							// Stored in the field so a CANCEL arriving during the build can call
							// cancel on it.
							expander = new PlaylistBuilder(basicPlaylist.getId(), basicPlaylist.getTitle());
							
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypeIds = res.getStringArray(trackTypesResID);

								// The new playlist copies the base playlist's fields and tracks,
								// then appends tracks taken from the four resource arrays.
								playlistBuilt = expander.
									setDescription(basicPlaylist.getDescription()).
										setUrl(basicPlaylist.getUrl()).
											setImage(basicPlaylist.getImage()).
											setOwnerClass(basicPlaylist.getOwnerClass()).
											setLoadMode(basicPlaylist.getLoadMode()).
												setTracks(basicPlaylist.getTracks()).
													addTracks(fileNames
														, titles
														, descriptions
														, trackTypeIds
														).build();
							}
						}
					}
					
					// Cancellation, before or during the build, wins over a built result.
					if (cancelled || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlistBuilt != null) { 
						// Set before the optional save, which then replaces it with SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlistBuilt != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistBuilt;
							statusIntent.putExtra("com.ixritia.maha.PlaylistManager.extra.PLAYLIST_ID", playlistBuilt.getId());
							sendBroadcast(statusIntent);
						}

						if (savePlaylistAfterExpanding) {
							savePlaylist(playlistBuilt, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixritia.maha.Radio120874.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.ixritia.maha.Radio120874.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixritia.maha.Radio120874.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.cancelState = CancelState.CANCELLED;
				if (expander != null) expander.cancel();
				// Asks the service to stop. onDestroy then cancels any load or build that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
