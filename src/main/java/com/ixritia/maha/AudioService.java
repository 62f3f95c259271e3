/*
 * A started and bound service that holds one AudioPlayer at a time. Start intents and direct calls
 * from bound screens both end in open, which releases the old player, builds a new one and
 * prepares it asynchronously; onPrepared then applies any pending seek or pause and calls play.
 * Every method branches on playerState, which only setPlayerState changes, and each change is
 * broadcast. Position and status of remote, non-live tracks are mirrored into AudioCacheService
 * through the protected on* hooks.
 */
package com.ixritia.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer. Screens bind to it through LocalBinder to hand
 * over their playlist and read its state, and drive it with the com.ixritia.maha.audio.action.*
 * intents. It reports state, position, now-playing text, track changes and errors as
 * com.ixritia.maha.broadcast.* broadcasts. A remote track that is in the audio cache plays from
 * its file, which the service finds by binding to AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * One ID for both startForeground and notify, so a single notification is updated in place.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "com.ixritia.maha.audio.PLAYBACK";

	/**
	 * Read by onPlayRequested and playFromUrl; TRACK_INDEX also travels in TRACK_CHANGED and
	 * PLAYER_TYPE in STATE_CHANGED.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.ixritia.maha.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixritia.maha.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.ixritia.maha.extra.SEEK_TO";

	/** Stopped until a track is prepared; Preparing, Playing and Paused follow the player. */
	PlayerState playerState = PlayerState.Stopped;

	/** The player of the current source, or null while stopped. */
	AudioPlayer player;

	/**
	 * Written by refreshAudioFocus and by the focus helper; starts without focus until playback
	 * asks for it.
	 */
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;

	/** Set by PlayerCacheConnection once the cache service is bound; null until then. */
	AudioCacheService audioCache;

	/**
	 * A single connection object, so onDestroy unbinds the same instance it bound.
	 */
	private final ServiceConnection cacheConnection = new PlayerCacheConnection(this);
	/**
	 * True only when bindService accepted the request; unbindService is called only then.
	 */
	private boolean cacheBindRequested;

	private Playlist playlist;

	/** The playlist item being played, or null for a URL played with the URL action. */
	private AudioItem currentItem;

	/** The uri of the current source; null when no track has been chosen. */
	private String currentUri;

	private String nowPlayingText = "";
	/**
	 * Kept across requests; changed only by a PLAY carrying PLAYER_TYPE or by setPlayerType.
	 */
	private int playerType;

	/** Whether a track's end moves on to the next track by the playlist's modes. */
	private boolean autoPlay;

	/** Where playback starts once the player is prepared; 0 starts at the beginning. */
	private int pendingSeek;

	/** Whether a pause asked for while preparing keeps the track paused once it is prepared. */
	private boolean pendingPause;

	/**
	 * Both are set by open for the current source. isStreaming and isPlayingFromCache read them
	 * only while not stopped, since they stay as they were after a stop.
	 */
	private boolean fromCache;
	private boolean streaming;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any playback, since startPlayer asks it for focus.
		audioFocusHelper = new AudioFocusHelper(this);
		nowPlayingText = getString(R.string.no_track);
		// Notification channels exist only from API 26; older versions build the notification
		// without one.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		Intent cacheIntent = new Intent("com.ixritia.maha.AudioCache.action.START", null, this,
				AudioCacheService.class);
		// Until PlayerCacheConnection sets audioCache, remote tracks are streamed and no position
		// is saved for them.
		cacheBindRequested = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The player is released without saving its position; the cache is unbound afterwards.
		releasePlayer();
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
		}
		audioCache = null;
		super.onDestroy();
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixritia.maha.audio.action.START".equals(action)) {
				// nothing to do: starting keeps the service alive for the screens that bind to it
			} else if ("com.ixritia.maha.audio.action.PLAY".equals(action)) {
				onPlayRequested(intent);
			} else if ("com.ixritia.maha.audio.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.ixritia.maha.audio.action.STOP".equals(action)) {
				stop();
			} else if ("com.ixritia.maha.audio.action.SKIP".equals(action)
					|| "com.ixritia.maha.audio.action.NEXT".equals(action)) {
				skip();
			} else if ("com.ixritia.maha.audio.action.PREVIOUS".equals(action)) {
				previous();
			} else if ("com.ixritia.maha.audio.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.ixritia.maha.audio.action.URL".equals(action)) {
				playFromUrl(intent);
			} else if ("com.ixritia.maha.audio.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.ixritia.maha.audio.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// NOT_STICKY: a killed service is not recreated just to receive a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Each getter returns the exact action string onStartCommand dispatches on; SKIP and NEXT both
	 * lead to skip().
	 */
	public String getPlayAction() {
		return "com.ixritia.maha.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.ixritia.maha.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.ixritia.maha.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.ixritia.maha.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.ixritia.maha.audio.action.REWIND";
	}

	public String getNextAction() {
		return "com.ixritia.maha.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.ixritia.maha.audio.action.PREVIOUS";
	}

	/**
	 * PLAY with a TRACK_INDEX plays that track of the playlist, starting at SEEK_TO milliseconds
	 * when given. If that track is already the current one, a paused track resumes (seeking first
	 * to SEEK_TO when given) and a playing one only seeks. Without a TRACK_INDEX, a paused track
	 * resumes and a stopped service plays the playlist's current track, or its first.
	 */
	void onPlayRequested(Intent intent) {
		// Only overwritten when present, so a PLAY without it keeps the type from the earlier
		// request.
		if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// Index -1 always counts as the current track. Index 2 counts only when playlist item 2
		// isSameItem as the loaded item; with no item loaded, any given index is a new track.
		boolean sameTrack = index == -1 || (currentItem != null && playlist != null
				&& playlist.isValidIndex(index) && AudioItem.isSameItem(playlist.getItem(index), currentItem));
		if (sameTrack && playerState == PlayerState.Paused) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			play();
		} else if (sameTrack && playerState == PlayerState.Playing) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
		} else if (sameTrack && playerState == PlayerState.Preparing) {
			// A PLAY while preparing cancels an earlier pause request, so the track starts once
			// prepared.
			pendingPause = false;
			if (seekTo >= 0) {
				pendingSeek = seekTo;
			}
		} else if (playlist != null) {
			if (index == -1) {
				// The playlist's index -1 means it has no current track yet, so playback starts at
				// 0.
				index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
			}
			playTrack(index, seekTo);
		}
	}

	/**
	 * Starts the track at index, from seekTo milliseconds when above 0. An index outside the
	 * playlist does nothing.
	 */
	private void playTrack(int index, int seekTo) {
		if (playlist != null && playlist.isValidIndex(index)) {
			// The playlist names the new track before TRACK_CHANGED and the state broadcasts from
			// open go out.
			playlist.setCurrentIndex(index);
			AudioItem item = playlist.getItem(index);
			broadcastTrackChanged(index);
			open(item, item.getUri(), seekTo);
		}
	}

	/**
	 * URL plays the intent's data uri on its own, outside the playlist.
	 */
	void playFromUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null && url.length() > 0) {
			// The item is null, so cache hooks skip this source and setPlayerState leaves the
			// playlist untouched.
			open(null, url, intent.getIntExtra(EXTRA_SEEK_TO, -1));
		}
	}

	/**
	 * Makes item (or, without one, the bare uri) the current source and prepares it. An asset
	 * plays from the app's assets under the playlist's folder, a remote file from its cached copy
	 * when the cache has one, and anything else from its uri. A track left while playing or paused
	 * is saved as stopped at its position.
	 */
	private void open(AudioItem item, String uri, int seekTo) {
		// The outgoing track is saved while its player and currentItem still exist, since
		// onPlaybackStopped reads the position and the uri from them.
		if (isPrepared()) {
			onPlaybackStopped();
		}
		releasePlayer();
		currentItem = item;
		currentUri = uri;
		// Negative values such as the -1 default start at 0.
		pendingSeek = seekTo > 0 ? seekTo : 0;
		pendingPause = false;
		// Taken after currentItem and currentUri change, so it names the new source.
		nowPlayingText = getCurrentTitle();
		if (pendingSeek > 0) {
			onSourceSelectedAt(nowPlayingText, pendingSeek);
		} else {
			onSourceSelected(nowPlayingText);
		}

		// Only an item's type marks a live stream; a bare URL is never treated as live, so seeking
		// stays allowed for it.
		boolean liveStream = item != null && item.getType().isLiveStream();
		player = new AudioPlayer(liveStream);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// AudioAttributes exist from API 21; before that the player is given the music stream
		// type.
		if (Build.VERSION.SDK_INT >= 21) {
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(getAudioType())
					.setContentType(getSourceType()).build());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		try {
			if (item != null && item.isAsset()) {
				fromCache = false;
				streaming = false;
				String assetName = uri;
				// Example: folder "radio" and uri "intro.mp3" open the asset "radio/intro.mp3";
				// without a folder the uri is used as it is.
				String folder = playlist != null ? playlist.getFolder() : null;
				if (folder != null && folder.length() > 0) {
					assetName = folder + "/" + uri;
				}
				AssetFileDescriptor afd = getAssets().openFd(assetName);
				// Offset and length pick the asset out of a larger file. Closing the descriptor
				// right after setDataSource is allowed, since the player does not use the caller's
				// descriptor once this returns.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String cachedPath = getCachedPath(item);
				fromCache = cachedPath != null;
				// A remote item without a cached copy streams, a bare URL (item null) streams, and
				// a local file plays from the device without streaming.
				streaming = !fromCache && (item == null || item.isRemote() || liveStream);
				player.setDataSource(fromCache ? cachedPath : uri);
			}
			// Preparing is set before prepareAsync, so a pause or seek that arrives meanwhile is
			// held in pendingPause or pendingSeek.
			setPlayerState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Any setup failure releases the player and broadcasts ERROR instead of throwing.
			fail();
		}
	}

	/**
	 * The cached file of a remote track, or null when the cache service is not bound or holds no
	 * file for it.
	 */
	private String getCachedPath(AudioItem item) {
		// Live streams never use the cache, even when the cache has an entry for them.
		if (item != null && item.isRemote() && !item.getType().isLiveStream() && audioCache != null
				&& audioCache.isCached(item.getUri())) {
			String path = audioCache.getFilePath(item.getUri());
			// The file must also still exist; a deleted download falls back to the uri.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A live stream drops the pending position.
		if (pendingSeek > 0 && player.supports(PlayerOperation.SEEK_TO)) {
			player.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		if (pendingPause) {
			pendingPause = false;
			// holdPaused(true) treats a pause asked for during preparing like a user's pause, so
			// the service leaves the foreground.
			holdPaused(true);
		} else {
			play();
		}
	}

	/**
	 * State and notification are updated before the player starts.
	 */
	private void play() {
		// Playing is set before the notification is built, so it comes out ongoing and goes
		// through startForeground.
		setPlayerState(PlayerState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	void startPlayer() {
		if (player != null) {
			// Focus is asked for first, but a refusal still starts the player; only focusState
			// records it.
			refreshAudioFocus();
			player.start();
			onPlaybackStarted();
		}
	}

	/**
	 * At a track's end, with auto-play on, the playlist picks the next track by its repeat and
	 * shuffle modes; without one, playback stops. Either way the finished track is saved as
	 * stopped at 0.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Needs a current playlist item, so a URL played outside the playlist always stops at its
		// end. When next returns true, playlist.getCurrentIndex() is played, so next must already
		// have moved the index.
		boolean advanced = autoPlay && playlist != null && currentItem != null
				&& playlist.next(AdvanceMode.AUTOMATIC);
		if (advanced) {
			// Order matters: the finished track is saved and then reset to 0 while currentUri
			// still names it; playTrack then switches to the next track.
			onPlaybackStopped();
			releasePlayer();
			onPlaybackReset();
			playTrack(playlist.getCurrentIndex(), 0);
		} else {
			// stop saves the end position, and the reset right after overwrites it with 0 for the
			// finished track.
			stop();
			onPlaybackReset();
		}
	}

	/**
	 * A player error stops playback and is reported with an ERROR broadcast. Returning true keeps
	 * MediaPlayer from also calling onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		// No position is saved on failure.
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		// true also removes the notification.
		stopForegroundCompat(true);
		Intent intent = new Intent("com.ixritia.maha.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.ERROR_MESSAGE",
				getString(R.string.audio_error_unable_to_play, getCurrentTitle()));
		sendBroadcast(intent);
	}

	/**
	 * Pauses a playing track and reports its position; a track still preparing stays paused once
	 * prepared. A pause the user asked for (leaveForeground true) lets the service leave the
	 * foreground, so its notification can be dismissed; a pause for an interruption keeps it there.
	 */
	void pause(boolean leaveForeground) {
		// A paused or stopped service ignores the pause.
		if (playerState == PlayerState.Preparing) {
			pendingPause = true;
		} else if (playerState == PlayerState.Playing && player != null) {
			player.pause();
			holdPaused(leaveForeground);
		}
	}

	private void holdPaused(boolean leaveForeground) {
		setPlayerState(PlayerState.Paused);
		// The state is already Paused, which counts as prepared, so getPosition reads the real
		// position.
		broadcastPosition(getPosition());
		onPlaybackPaused();
		if (leaveForeground) {
			stopForegroundCompat(false);
		}
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		// Only a paused service reacts, so this intent never starts a stopped or preparing one.
		if (playerState == PlayerState.Paused) {
			onPlayRequested(intent);
		}
	}

	/**
	 * Stops and releases the player, removes the notification and gives up audio focus. The
	 * current track stays chosen, so PLAY starts it again.
	 */
	void stop() {
		// The position is saved only when something was loaded; stopping an already stopped
		// service just releases and ends it.
		if (playerState != PlayerState.Stopped) {
			onPlaybackStopped();
		}
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		stopForegroundCompat(true);
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		focusState = FocusState.NoFocusNoDuck;
		// Ends the started service; screens still bound keep it running until they unbind.
		stopSelf();
	}

	/**
	 * Plays the playlist's next track, chosen as a user's request (MANUAL); without one, stops.
	 */
	void skip() {
		if (playlist != null) {
			// A false from next means there is no track to move to, so playback stops.
			if (playlist.next(AdvanceMode.MANUAL)) {
				playTrack(playlist.getCurrentIndex(), 0);
			} else {
				stop();
			}
		}
	}

	void previous() {
		// When previous returns false, the current track goes on as it was.
		if (playlist != null && playlist.previous()) {
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	/**
	 * Back to the start of the current track, which a live stream can't do; its saved position is
	 * reset either way.
	 */
	void rewind() {
		// The reset runs even when seekTo did nothing (a live stream or no player), so a tracked
		// remote item's saved position always becomes 0.
		seekTo(0);
		onPlaybackReset();
	}

	/**
	 * Seeks a prepared player and reports the new position. While preparing, the position is kept
	 * for when the player is ready. A live stream can't seek, so nothing happens for one.
	 */
	void seekTo(int millis) {
		if (player != null && player.supports(PlayerOperation.SEEK_TO)) {
			// Needs a player, so a stopped service keeps nothing. While preparing, the value
			// replaces any earlier pending seek.
			if (playerState == PlayerState.Preparing) {
				pendingSeek = millis;
			} else if (isPrepared()) {
				player.seekTo(millis);
				// Broadcasts the requested value, not one read back from the player.
				broadcastPosition(millis);
			}
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Cleared so getPosition, seekTo and startPlayer see no player afterwards.
			player = null;
		}
	}

	/**
	 * Audio focus is asked for every time playback starts.
	 */
	void refreshAudioFocus() {
		if (audioFocusHelper != null) {
			// A refusal is recorded as NoFocusNoDuck.
			focusState = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC) ? FocusState.Focused
					: FocusState.NoFocusNoDuck;
		}
	}

	/**
	 * The AudioAttributes usage the player is given.
	 */
	int getAudioType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	/**
	 * The AudioAttributes content type the player is given: radio and podcasts may carry speech
	 * or music.
	 */
	int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_UNKNOWN;
	}

	/**
	 * Records the new state on the playlist, whose rows show it, and broadcasts STATE_CHANGED with
	 * the player type and the current item.
	 */
	void setPlayerState(PlayerState state) {
		playerState = state;
		// Only playlist items update the playlist, so a URL source leaves its rows as they were.
		if (playlist != null && currentItem != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = new Intent("com.ixritia.maha.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Null for a URL source.
		intent.putExtra("com.ixritia.maha.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/**
	 * Shows text in the service's notification; a tap opens the playlist's owner screen on the
	 * current track. While playing, the notification is ongoing and keeps the service in the
	 * foreground.
	 */
	void updateNotification(String text) {
		// From API 26 the builder needs the channel created in onCreate.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(playerState == PlayerState.Playing);
		String ownerClass = playlist != null ? playlist.getOwnerClass() : null;
		if (ownerClass != null && ownerClass.length() > 0) {
			Intent intent = new Intent();
			intent.setClassName(this, ownerClass);
			// CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the owner
			// screen instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The key is the plain "TRACK_INDEX", not EXTRA_TRACK_INDEX; the value is -1 when the
			// playlist's current track is not the one loaded.
			intent.putExtra("TRACK_INDEX", getTrackIndex());
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				// FLAG_IMMUTABLE exists only from API 23.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras on every update.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		}
		Notification notification = builder.build();
		// Foreground only while playing; in any other state the same ID is simply updated.
		if (playerState == PlayerState.Playing) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}

	private void stopForegroundCompat(boolean removeNotification) {
		if (Build.VERSION.SDK_INT >= 24) {
			// REMOVE drops the notification; DETACH keeps it but lets the user dismiss it. Before
			// API 24 the boolean form does the same.
			stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
		} else {
			stopForeground(removeNotification);
		}
	}

	/**
	 * The current item's title, or its uri when it has none; "" when no track is chosen.
	 */
	String getCurrentTitle() {
		String title = currentItem != null ? currentItem.getTitle() : null;
		if (title == null || title.length() == 0) {
			title = currentUri != null ? currentUri : "";
		}
		return title;
	}

	/**
	 * Hook: a source was chosen and starts at its beginning. The screens are told its title.
	 */
	protected void onSourceSelected(String sourceTitle) {
		broadcastNowPlayingText(sourceTitle);
	}

	/**
	 * Hook: a source was chosen and starts at positionInMilliseconds. The screens are told its
	 * title and where it starts.
	 */
	protected void onSourceSelectedAt(String sourceTitle, long positionInMilliseconds) {
		broadcastNowPlayingText(sourceTitle);
		broadcastPosition((int) positionInMilliseconds);
	}

	/**
	 * Hook: the player started. A cached track is marked PLAYING in the audio cache, a streamed
	 * one STREAMING.
	 */
	protected void onPlaybackStarted() {
		if (isCacheTracked()) {
			// fromCache comes from open: a cached file counts as PLAYING, anything else as
			// STREAMING.
			audioCache.setStatus(currentUri, fromCache ? CacheStatus.PLAYING : CacheStatus.STREAMING);
		}
	}

	/**
	 * Hook: the player paused. The position is saved in the audio cache as the resume point.
	 */
	protected void onPlaybackPaused() {
		if (isCacheTracked()) {
			// Called after the state is Paused, so getPosition gives the real position.
			audioCache.setProgress(currentUri, getPosition(), CacheStatus.PAUSED);
		}
	}

	/**
	 * Hook: playback is about to stop. The position is saved in the audio cache.
	 */
	protected void onPlaybackStopped() {
		// -1 means no prepared player, for example a stop during Preparing, and then the saved
		// position is left as it was.
		if (isCacheTracked() && getPosition() != -1) {
			audioCache.setProgress(currentUri, getPosition(), CacheStatus.STOPPED);
		}
	}

	/**
	 * Hook: the current track went back to its start, or ended. Its saved position is reset.
	 */
	protected void onPlaybackReset() {
		if (isCacheTracked()) {
			// Only the position changes; the status stays.
			audioCache.setProgress(currentUri, 0);
		}
	}

	/**
	 * Whether the current track is a remote file the audio cache keeps progress for.
	 */
	private boolean isCacheTracked() {
		// The same test as getCachedPath: a bound cache and a remote, non-live current item.
		return audioCache != null && currentItem != null && currentItem.isRemote()
				&& !currentItem.getType().isLiveStream();
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent("com.ixritia.maha.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.SEEK_POSITION", position);
		// FILE carries the current uri alongside the position; null for no track.
		intent.putExtra("com.ixritia.maha.extra.FILE", currentUri);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = new Intent("com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private void broadcastTrackChanged(int index) {
		Intent intent = new Intent("com.ixritia.maha.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist that PLAY's TRACK_INDEX, NEXT and PREVIOUS refer to. A track already playing
	 * goes on playing.
	 */
	void setPlaylist(Playlist playlist) {
		// The player is not touched. If the new playlist's current track is not the loaded item,
		// getTrackIndex gives -1.
		this.playlist = playlist;
	}

	/**
	 * The type the screens match STATE_CHANGED broadcasts against (the radio uses 3, the podcast
	 * 2).
	 */
	void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(RepeatMode mode) {
		// Without a playlist the mode is dropped rather than kept for a later one.
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * True once the player is ready: while playing or paused.
	 */
	boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	boolean isStreaming() {
		// The flag outlives a stop, so the state test is what makes this false while stopped.
		return playerState != PlayerState.Stopped && streaming;
	}

	boolean isPlayingFromCache() {
		return playerState != PlayerState.Stopped && fromCache;
	}

	/**
	 * Whether a track has been chosen, playing or not.
	 */
	boolean hasTrack() {
		// stop does not clear currentUri, so this stays true after a stop.
		return currentUri != null;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The playlist index of the current item, or -1 when the playlist's current track is not it.
	 */
	int getTrackIndex() {
		// -1 also after a URL source, or after setPlaylist brings a list whose current track is
		// another one.
		if (playlist != null && currentItem != null
				&& AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
			return playlist.getCurrentIndex();
		}
		return -1;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The position in milliseconds, or -1 when no player is prepared.
	 */
	int getPosition() {
		// Preparing gives -1 even though a player exists.
		return isPrepared() && player != null ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in milliseconds, or -1 when no player is prepared.
	 */
	int getDuration() {
		return isPrepared() && player != null ? player.getDuration() : -1;
	}
}
