package com.ixritia.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of radio items to play.
 */
public class Radio120874 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * One helper instance is shared by every instance of this activity because the field is
	 * static.
	 */
	private static ListLayoutHelper listLayoutHelper = new ListLayoutHelper();
	
	/** The current playlist. */
	Playlist playlist;
	
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/** Audio cache service object. */
	AudioCacheService audioCacheService;

	private static boolean enabledByDefault = true;
	
	/** Indicates whether the service is bound. */
	boolean serviceBound = false;

	/** Indicates whether a request to bind to the service has been sent. */
	private boolean serviceBindRequested = false;

	boolean audioServiceAvailable;

	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = false;
	boolean pendingTrackInfo = false;
	private View trackInfoView;
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask loadTask;
	private TrackInfoTask trackInfoTask;
	private Radio120874_PlaylistManagerReceiver playlistReceiver;
	boolean pendingListBind;
	private int listOffset;
	CacheLoadTask listTask;
	/**
	 * These connection objects are created once per activity so that the same instance is passed
	 * to both bindService and unbindService. Android only unbinds a connection it was bound with.
	 */
	private ServiceConnection playbackConnection = new Radio120874_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/** Set by cacheConnection; the request flag keeps onStart from binding twice. */
	boolean cacheServiceBound = false;
	private boolean cacheServiceBindRequested = false;
	/**
	 * The ticker and time updater are built with a reference to this activity. They must not be
	 * posted after the activity is gone.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));
	/** Whether the next blink shows the time; it starts hidden. */
	boolean blinkVisible;
	Runnable timeUpdater = new ProgressUpdater(this);


	/**
	 * Compose a label describing a track.
	 * 
	 * @param item An AudioItem object that represents the track. If null, returns a generic label.
	 * @return A String to display to the user, describing the track.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Builds "title (album, artist, album artist)", leaving out empty parts. For example,
		// title "A", album "B" and artist "C" give "A (B, C)". With no title, the URI is used
		// instead, or an empty string when the URI is null or empty.
		String trackText = "";
		if(item != null) {
			trackText = item.getTitle();
			if(trackText != null && trackText.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String albumArtist = item.getAlbumArtist();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				if(haveAlbum || haveArtist || haveAlbumArtist) {
					trackText += " (";
					if(haveAlbum) {
						trackText += album;
						if(haveArtist) {
							trackText += ", " + artist;
						}
						if(haveAlbumArtist) {
							trackText += ", " + albumArtist;
						}
					} else if(haveArtist) {
						trackText += artist;
						if(haveAlbumArtist) {
							trackText += ", " + albumArtist;
						}
					} else if(haveAlbumArtist) {
						trackText += albumArtist;
					}
					trackText += ")";
				}
				
				// The URI is appended after the parenthesised part and separated by one space.
				// This happens only when the item asks for it.
				if(item.shouldShowUri()) {
					if(trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.getUri();
				}
			} else {
				trackText = item.getUri();
				if(trackText == null || trackText.length() <= 0) {
					trackText = "";
				} else {
					trackText = item.getUri();
				}
			}
		}
		// The text is always wrapped in the listening_to format, even for a null item, which wraps
		// an empty string.
		trackText = getString(R.string.listening_to, trackText);
		return trackText;
	}

	/**
	 * Set the currently-selected item in the playlist as the device's default ringtone, notification sound, or alarm
	 * sound.
	 * 
	 * @param position The position of the item in the list.
	 * @param type The type of sound: RINGTONE, NOTIFICATION_SOUND, or ALARM_SOUND.
	 */
	private void setAsRingtone(int position, int type) {
		// The checks run in this order: external storage must be mounted, a playlist must exist,
		// and the position must name an item. Each failure shows its own toast and stops there.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					// Live streams can't become a ringtone, notification or alarm sound. The toast
					// names the requested type, and an unknown type makes ringtoneTypeName throw.
					if(item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if(!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						// can't set ringtone on WiFi-only device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work is done by SetRingtoneService. Its outcome comes back as a
						// RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver, not as a return
						// value here.
						Intent ringtoneIntent = new Intent(Radio120874.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ixritia.maha.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.ixritia.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("com.ixritia.maha.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set up a playlist. If the playlist has already been loaded, it is reloaded if it was loaded more than maxAgeMillis
	 * ago.
	 * 
	 * @param maxAgeMillis Reload the playlist if saved version is more than maxAgeMillis old.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The load runs asynchronously in the playlist manager. The result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The file name must match the one used by
		// savePlaylist and expandPlaylist.
		Intent intent = new Intent("com.ixritia.maha.Radio120874.PlaylistManager.action.LOAD", null, Radio120874.this, Radio120874_PlaylistManager.class);
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Radio120874_playlist.json");
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Display a playlist.
	 * 
	 * @param lv The ListView widget to use.
	 */
	void bindPlaylistToList(ListView lv) {
		if(lv != null) {
			// The first call creates the adapter, and later calls swap the playlist into it. The
			// existing adapter is cast to PlaylistAdapter, so setting any other adapter type on
			// this list would throw here.
			ListAdapter la = getListAdapter();
			if(la == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, null));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)la;
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position written by savePlaybackPosition. With no saved values,
			// the list starts at row 0 with offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Auto-start runs at most once per pending bind, and only when both the playlist and
			// the service exist. A stopped service restarts track 0 even if this playlist is already
			// playing. A paused one only starts it when the service holds a different playlist.
			if(pendingListBind && playlist != null && audioService != null) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()) {
					playTrack(0);
				} else if(audioService.isPaused() && !playing) {
					playTrack(0);
				}
				pendingListBind = false;
			}
		}
	}
	
	/**
	 * Set shuffle mode for the current playlist, notify the user.
	 * 
	 * @param mode The new shuffle mode.
	 * @param message A message to display to the user.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		// The mode is applied to both the activity's playlist and the service's playlist, even
		// when they differ. It is then stored under PLAYLIST_MODE. commit writes synchronously on
		// the calling thread.
		if(playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist p = null;
		if(audioService != null) {
			p = audioService.getPlaylist();
		}
		if(p != null) {
			p.setShuffleMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.ixritia.maha.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set repeat mode for the current playlist, notify the user.
	 * 
	 * @param mode The new repeat mode.
	 * @param message A message to display to the user.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
		// preference are all updated. A null or empty message skips the toast.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.ixritia.maha.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Toast statusToast = null;

	/**
	 * Display a string of text to the user briefly.
	 * 
	 * @param message A message to display to the user.
	 */
	private void showToast(String message) {
		// One Toast is reused, so rapid status messages replace the visible text instead of
		// queuing behind each other.
		if(message != null && message.length() > 0) {
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Update the status of the play/pause buttons.
	 * 
	 * @param isPlaying True if audio is currently playing (or preparing to play), false otherwise.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this activity's playlist. Playback of
		// any other playlist leaves the play button visible.
		if(isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the controls as paused: the play button, and the time blinking.
	 */
	void showPausedState() {
		updatePlayPauseButtons(false);
		if(progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Start playing the specified track.
	 * 
	 * @param position The position of the track in the current playlist.
	 */
	private void playTrack(int position) {
		// The current index is set before the adapter is read, so the list can mark the new
		// current row. getListAdapter must already be set, or this call throws.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The player type and autoAdvance are set on the service before the play intent is
			// sent, so the service has them when it handles the intent.
			audioService.setPlayerType(3);
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi look it up again and write
			// the new track's now-playing text. That method only sets the title while this
			// reference is null.
			trackTitleView = null;
			// When not yet bound, the service is bound with the same play intent. The request flag
			// stops onStart from binding a second time before the connection arrives.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Convenience method to set the text of the time field.
	 * 
	 * @param text The text to display in the time field.
	 */
	void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Convert a ringtone type into a display name.
	 * 
	 * @param ringtoneType One of the values RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
	 * RingtoneManager.TYPE_ALARM.
	 * 
	 * @return A display name for the indicated ringtone type.
	 * 
	 * @throws IllegalArgumentException
	 */
	private String ringtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, including from the toast paths in setAsRingtone.
		String name = "";
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return(name);
	}
	
	/** The text view widget that displays playback progress. */
	TextView timeCurrentView;

	/** The text view widget that displays the track title. */
	private TextView trackTitleView;
	
	/** The seek bar widget used to display playback progress. */
	SeekBar seekBar;

	/** The background image for the activity. */
	private ImageView backgroundImage;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The stop button. */
	private ImageButton stopButton;

	/** The text currently displayed in the track title view. */
	String statusText;

	/**
	 * Set the text displayed in the track title text view.
	 * 
	 * @param text The text to display in the track title text view.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/** The audio playback service. */
	AudioService audioService;

	/** Broadcast receiver to get audio service broadcasts. */
	private Radio120874_AudioServiceReceiver audioServiceReceiver;

	/** Broadcast receiver to get set ringtone service broadcasts. */
	private Radio120874_SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Expand the playlist.
	 */
	final void expandPlaylist() {
		// The manager receives the playlist through the static setCurrentPlaylist before the
		// EXPAND intent is sent. The intent itself carries only resource IDs, the file name and
		// the save-after flag.
		Intent intent;
		
		intent = new Intent("com.ixritia.maha.Radio120874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio120874_PlaylistManager.class);
		Playlist plist = new PlaylistBuilder(this)
			.setPath("Radio120874/radio_playlist_501115_495624_120874")
			.setLoadMode(LoadMode.AUTOMATIC)
			.setShuffleMode(currentShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwnerClass(getClass().getName())
			.build();
		if(plist != null) {
			Radio120874_PlaylistManager.setCurrentPlaylist(plist);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Radio120874_track_files);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio120874_track_titles);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio120874_track_descriptions);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio120874_track_types);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Radio120874_playlist.json");
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
			// it, or until onStop.
			showRefreshSpinner();
		} else {
			// If no playlist could be built, the existing playlist is bound again so the list
			// stays usable.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistToList(getListView());
		}
	}

	final ShuffleMode currentShuffleMode() {
		ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getShuffleMode();
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return(mode);
	}

	/**
	 * Save the current playback position in shared preferences.
	 */
	private void savePlaybackPosition() {
		// Stores the first visible row and its pixel offset. For example, row 7 scrolled 30 px
		// past the top saves listIndex 7 and listTop -30, which setSelectionFromTop restores
		// exactly. An empty list saves offset 0.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop;
		View v = getListView().getChildAt(0);
		if(v == null) {
			listTop = 0;
		} else {
			listTop = v.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// The player state and current track are saved only when a playlist exists.
				// Otherwise the earlier values stay in the preferences.
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * This method returns true if the currently active playlist is the playlist that is playing, or where playback has
	 * been suspended.
	 * 
	 * @return true if audio playback is active with the current playlist, false otherwise.
	 */
	final boolean isPlayingPlaylist() {
		// isSameAs decides whether two playlists count as the same one. The service's copy need
		// not be the same object.
		return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Returns true for any phone type except PHONE_TYPE_NONE, and also when no telephony manager
	 * is returned. Only devices that report no phone radio give false.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Build an intent that shares a description of the current track.
	 * 
	 * @return A send intent with the text to share.
	 */
	private Intent buildShareIntent() {
		// Uses the service's now-playing text unless it is the no_track placeholder, then appends
		// the URI if the item asks for it. The service is used even when it holds another
		// playlist. The playlist's current item is used only when the service has no track.
		String trackText = "";
		if(audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				trackText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.shouldShowUri()) {
				if(trackText.length() > 0) {
					trackText += " ";
				}
				trackText += item.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			trackText = buildTrackLabel(playlist.getCurrentItem());
		}
		// When nothing describes a track, the share text falls back to "listening to" plus the
		// activity title.
		String shareText = trackText.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId)) : trackText;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Show the progress spinner in place of the refresh button, or remember to do so once the menu exists.
	 */
	private void showRefreshSpinner() {
		// Before the options menu exists there is no item to change, so the request is recorded.
		// onCreateOptionsMenu shows the spinner later. The flag also survives recreation through
		// the saved state.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restore the refresh button to the normal, circular refresh button.
	 */
	final void hideRefreshSpinner() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Refresh the UI to match the state of the current track.
	 */
	final void refreshPlaybackUi() {
		// Acts only when the service is playing this activity's playlist. Otherwise the controls
		// are left as they are.
		if(audioService != null) {
			boolean playingPlaylist = isPlayingPlaylist();
			if(playingPlaylist) {
					if(audioService.hasTrack()) {
						// The title is written only when the view reference was cleared, by
						// playTrack or onStop. This keeps newer text from broadcasts from being
						// overwritten.
						if(trackTitleView == null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
					
						int millis = audioService.getPosition();
						// A position of -1 means the service has none, and "0:00" is shown
						// instead.
						if(millis != -1) {
							setTimeText(TimeFormatter.format(millis));
						} else {
							setTimeText("0:00");
						}
						
						if(audioService.isPlaying() && timeCurrentView != null) {
							// While playing, the time updater is posted one second later on the
							// time view's queue.
							timeCurrentView.postDelayed(timeUpdater, 1000);
						}
					} else {
						setTimeText("0:00");
					}
					updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	final void savePlaylist() {
		// The intent carries only the file name. The playlist is handed over through the static
		// setCurrentPlaylist before the service starts.
		Intent intent = new Intent("com.ixritia.maha.Radio120874.PlaylistManager.action.SAVE", null, this, Radio120874_PlaylistManager.class);
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Radio120874_playlist.json");
		Radio120874_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The track info load has delivered its result: it is no longer pending, so a recreated
	 * screen does not start it again.
	 */
	void onMetadataReceived() {
		loadTask = null;
		trackInfoItem = null;
	}

	/**
	 * Check whether a cached file exists for the given URI.
	 * 
	 * @param uri The URI of the track.
	 * @return true if the audio cache has a file for the URI, false otherwise.
	 */
	boolean isCached(String uri) {
		// A null or empty URI, or no bound cache service, counts as not cached. Otherwise the
		// cache path must exist as a file.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper is told before super runs, because super may finish the activity.
		LifecycleHelper.activityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles taps on the player controls.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			// Playback starts at the playlist's current index, or at 0 when there is no playlist.
			// Player type 3 is set on the service and also sent as an extra.
			if(id == R.id.play) {
				// Hand the playlist to the service and start playing it.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// isPlayingPlaylist being true guarantees that audioService is non-null here. When
				// another playlist is playing, only the local cursor moves and playback is
				// untouched.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// Not playing this playlist: step to the previous track and update the display.
					if(playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				// Mirrors the previous button. A MANUAL advance moves the local cursor without
				// going through the service.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					// Not playing this playlist: step to the next track and update the display.
					if(playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle_box) {
				ShuffleMode currentShuffleMode = currentShuffleMode();
				if(currentShuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handle a selection in the long-press context menu of the list view. The context menu always applies to the item
	 * that was most recently long-pressed.
	 * 
	 * @param item The menu item that was selected.
	 * 
	 * @return True if the menu selection was handled, false otherwise.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Menu item IDs hold the visible row position. listOffset is added back to get the
		// playlist index, matching onCreateContextMenu, which stores info.position without the
		// offset.
		boolean handled = false;
		int id = item.getItemId();
		if(id != -1) {
			id += listOffset;
			switch(item.getGroupId()) {
			// Groups 11 and 12 differ only in the autoplay flag. Live streams and items that
			// aren't downloadable are skipped. Without a bound cache service the request goes
			// through an intent instead.
			case 11:
				// download
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixritia.maha.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.ixritia.maha.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			case 12:
				// download
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixritia.maha.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.ixritia.maha.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs a bound cache service. Without one, nothing happens but the
			// selection still counts as handled.
			case 13:
				// cancel
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				// play
				playTrack(id);
				handled = true;
				break;
			case 15:
				// play
				playTrack(id);
				handled = true;
				break;
			// Pause and stop act only when this row is the current track of the playlist the
			// service holds. Any other row is a no-op.
			case 16:
			{
				// pause
				if(audioService != null && playlist != null) {
					boolean playingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
					if(playingTrack) {
						audioService.setPlayerType(3);
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			}
			case 17:
			{
				// stop
				if(audioService != null && playlist != null) {
					boolean playingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
					if(playingTrack) {
						audioService.setPlayerType(3);
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			}
			case 18:
			{
				// For the playing track, the player seeks to 0 and the saved position is cleared.
				// For other rows, only the saved position is cleared, and only if the cache
				// service is bound. The list redraws only when something changed.
				boolean updated = false;
				// reset
				if(audioService != null && playlist != null) {
					boolean playingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
					if(playingTrack) {
						audioService.setPlayerType(3);
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						updated = true;
						if(audioCacheService != null) {
							String from = playlist.getUri(id);
							audioCacheService.setProgress(from, 0);
						}
					} else if(audioCacheService != null) {
						String from = playlist.getUri(id);
						audioCacheService.setProgress(from, 0);
						updated = true;
					}
					if(updated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			case 19:
				// delete
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteAudio(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent("com.ixritia.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixritia.maha.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
			// trackInfoItem must be set before showDialog(3), because onPrepareDialog for that
			// dialog starts the metadata load from this field.
			case 6:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null) {
						audioItem.getType().isLiveStream();
						// Display the progress dialog; the info is filled in once it has been retrieved.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 4:
				// share
				if(shareAllowed) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if(selectedItem != null) {
							String trackText = buildTrackLabel(selectedItem);
							if(trackText.length() == 0) {
								trackText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			// The same flags that decided whether the entries were added are checked again here. A
			// ringtone also needs a device with a phone type, which setAsRingtone rechecks.
			case 3:
				// alarm
				if(alarmSoundAllowed) {
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 2:
				// notification
				if(notificationSoundAllowed) {
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 1:
				// ringtone
				if(ringtoneAllowed) {
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			}
		}
		// Unmatched groups and the -1 item ID fall through to the superclass.
		if(!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	

	/**
	 * Initialize the UI.
	 * 
	 * @param savedInstanceState A Bundle object that contains the UI's current state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated with the radio layout. With NO_ID as the inflated ID, the
		// inflated root keeps its own layout ID, so track_title and the buttons are found by their
		// own IDs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if(v == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)v.findViewById(R.id.track_title);
				if(titleView != null) {
					// A color string that can't be parsed leaves the theme's default text color.
					try {
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Bad color string, don't set the color
					}
				}
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Look up the theme if it hasn't been set yet.
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null) {
			ActionBarHelper.setupActionBar(actionbar, false, listLayoutHelper.getSetting(this, "list"));
			ActionBarHelper.applyTheme(this, actionbar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.radio120874_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null) {
			// The color is ARGB. Alpha 0x7f (127 of 255) makes the dark gray layer about half
			// transparent over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean gettingTrackInfo = false;
		// Restore the track info state if the activity was recreated
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				gettingTrackInfo = true;
			}
				
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags are restored before the playlist branch, which may overwrite
			// needsRefreshAction and playlistExpandable.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		pendingListBind = false;
		// Start the playlist
		if(!Radio120874_PlaylistManager.isLoadingOrExpanding(this)) {
			// Try to load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio120874_track_types, R.array.Radio120874_track_files);
			if(playlistExpandable) {
				// playlist is expandable, so we'll need the action
				needsRefreshAction = true;
				// Reload the playlist if last load is more than a day old, or we're showing track info.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable playlists are built directly from the resource arrays and bound
				// right away, without the manager.
				playlist = new PlaylistBuilder(this)
					.setPath("Radio120874/radio_playlist_501115_495624_120874")
					.setResources(this, R.array.Radio120874_track_files, R.array.Radio120874_track_titles, R.array.Radio120874_track_descriptions,
					R.array.Radio120874_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(currentShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClass(getClass().getName())
					.build();
				bindPlaylistToList(listView);
			}
		} else {
			// The playlist is already being loaded or expanded by the playlist manager
			if(savedInstanceState == null) {
				// Check whether playlist is expandable for new instances; existing instances will get
				// this from onSaveInstanceState().
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio120874_track_types, R.array.Radio120874_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if(Radio120874_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.activityCreated(this);
		ActivityThemer.apply(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}

	/** Variable set to true while a configuration change is in process. */
	private boolean retainingInstance;
	
	private int lastRotation = -1;

	/**
	 * Display a context menu for an item in the list view, offering track info, ringtone, notification sound, alarm
	 * sound and share options.
	 * 
	 * @param menu A ContextMenu object to store the context menu.
	 * @param v A View object that points to the View whose context menu is invoked.
	 * @param menuInfo A ContextMenu.ContextMenuInfo object that contains additional information about the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only for a valid playlist index. The item ID stores the visible row,
		// and onContextItemSelected adds listOffset back.
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu was opened from an adapter view, which is true for the list
		// registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && isVoiceCapable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the various dialogs required by the audio list activity.
	 * 
	 * @param id The dialog identifier.
	 * 
	 * @return A Dialog object that represents a dialog box.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each managed dialog is created once per ID, and onPrepareDialog runs every time it is
		// shown. trackInfoView is kept so that onPrepareDialog can fill it.
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2:
			// track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Radio120874_InfoOkListener(this)).setOnCancelListener(new Radio120874_InfoCancelListener(this)).create();
			break;
			
		case 3:
			// getting track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Radio120874_ProgressCancelListener(this));
			dialog = progress;
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Prepare the Activity options menu.
	 * 
	 * @param menu The Menu object that stores the options menu.
	 * 
	 * @return Returns true if the options menu was created and false otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is removed unless the share action is enabled, and then the provider gets
		// the share intent built at menu creation time.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, false);
		
		// The refresh item is kept only for expandable playlists. Its reference lets
		// showRefreshSpinner swap in the progress view.
		if(needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				// The spinner was requested before the menu existed
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Clean up when we're no longer needed.
	 */
	@Override
	protected void onDestroy() {
		// Service unbinding and receiver removal happen in onStop, not here. This only cancels the
		// metadata task and drops references.
		LifecycleHelper.activityDestroyed(this);
		super.onDestroy();
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;

		this.audioService = null;
		
		// Clearing the drawables lets the background image be freed before the view tree is
		// discarded.
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}	
	

	/**
	 * Handle clicking (touching) on a list view item. This starts playback at that point.
	 * 
	 * @param l The ListView object that is using this callback method.
	 * @param v The View object that was clicked within the listView.
	 * @param position The position of the view in the list.
	 * @param id The row ID of the item that was clicked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset converts the visible position to a playlist index, and a negative result is
		// ignored.
		int index = position + listOffset;
		if(index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Process a selection in the options menu.
	 * 
	 * @param item The MenuItem object that was selected.
	 * 
	 * @return Returns true if the item selection was properly processed and false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} else if(id == R.id.refresh) {
			// The scroll position is saved before expanding, because the rebind after expansion
			// restores it from the preferences.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
		} else if(id == R.id.share) {
			startActivity(buildShareIntent());
			handled = true;
		} else if(id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if(id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if(id == R.id.repeat_mode_off) {
			// Repeat changes count as handled only when a playlist exists. Otherwise they fall
			// through to the helper and the superclass.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if(id == R.id.repeat_mode_single) {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if(id == R.id.goto_current_track) {
			// Scrolls the list to the track the service is on.
			if(isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}	
						
		// If we didn't handle the item, pass it on.
		if(!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
			if(!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * This callback is invoked when the Activity loses focus.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.activityPaused(this);
		super.onPause();
		// The scroll position and player state are saved on every pause, so they survive the
		// process being killed while in the background.
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * This callback is invoked when a dialog is about to be displayed.
	 * 
	 * @param id The dialog ID.
	 * @param dialog The dialog to display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Fills the track-info dialog only when it is meant to be showing. Each optional field
			// hides its heading, divider and value together when empty.
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						// A missing or empty title is shown as the track_has_no_title text instead
						// of a blank line.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}


				View line;
				View heading;
				TextView valueView;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}


				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted so it runs after layout, when the scroll view's
							// content height is known.
							scrollView.post(new Radio120874_DescriptionScroller(this, scrollView));
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// A null trackInfoItem posts the no-item handler instead of starting a load. Errors
			// are posted on the UI handler rather than run during dialog preparation.
			AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.getType().isLiveStream()) {
					// Retrieve the stream's info asynchronously.
					trackInfoItem = item;
					MetadataResultHandler handler = new MetadataResultHandler(this, item);
					ListenerStatsTask runner = new ListenerStatsTask(handler);
					loadTask = runner;
					// Live streams are queried by URI in the background. The handler receives the
					// result.
					runner.execute(item.getUri());
				} else {
					// Read the metadata from the asset or file.
					trackInfoItem = item;
					LoadCallback callback = new LoadCallback(this, item);
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						loadTask = task;
						try {
							String assetName = item.getUri();
							// playlist must be non-null here. A non-empty folder is prepended, so
							// folder "a" and URI "b.mp3" open asset "a/b.mp3".
							String folder = playlist.getFolder();
							if(folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							// openFd throws IOException for missing assets and for assets stored
							// compressed. Both end in the error path below.
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the task and item are cleared, so saved state doesn't
							// restart the fetch.
							loadTask = null;
							trackInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new ItemErrorPoster(this, item));
							}
						}
					} else {
						FileTrackLoader task = new FileTrackLoader(callback);
						loadTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if(uiHandler != null) {
					uiHandler.post(new NoItemPoster(this));
				}
			}


		}
	}

	/**
	 * Prepares the options menu before it is actually displayed.
	 * 
	 * @param menu The Menu object for the options menu.
	 * 
	 * @return True if the options menu display should continue, false otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean playlistExpandable = false;

	private MenuItem refreshMenuItem;

	private boolean progressWhenReady;
	
	private boolean needsRefreshAction;

	
	/**
	 * This callback is invoked when the Activity is restarted. Re-expands or reloads an expandable playlist according
	 * to the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. EXPANDED re-expands, SAVED reloads if older
		// than a day, and any other status does nothing.
		if(playlistExpandable) {
			LifecycleHelper.update();
			
			PlaylistStatus pls = Radio120874_PlaylistManager.readStatus(this);
			if(pls == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(pls == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private Parcelable listState;

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The list state is held until onResume and applied there, after the adapter has been set.
		listState = inState.getParcelable("listState");
	}	
	

	
	/**
	 * This callback is invoked when the Activity gains focus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.activityResumed(this);
	}
	
	/**
	 * This callback is invoked when the Activity is destroyed due to a configuration change.
	 * 
	 * @return The object returned by the superclass.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set during a configuration change and reset by the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Save state of interest before the activity is killed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the ones read in onCreate. trackInfoItem is written
		// only when non-null, so a restore without it starts no fetch.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				// The scroll offset is read from the live dialog. Otherwise the last stored value
				// is not saved again.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}
	
	/**
	 * The Handler belongs to the thread that constructs the activity, the main thread, so posted
	 * runnables touch views safely.
	 */
	private final Handler uiHandler = new Handler();
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.activityStarted(this);

		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio playback service.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixritia.maha.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; onStop unbinds it.
		if(!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.ixritia.maha.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start, and onStop unregisters it and clears the
		// field. The null checks keep registration and unregistration paired.
		if(audioServiceReceiver == null) {
			IntentFilter iFilt = new IntentFilter("com.ixritia.maha.broadcast.STATE_CHANGED");
			iFilt.addAction("com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilt.addAction("com.ixritia.maha.broadcast.POSITION_CHANGED");
			iFilt.addAction("com.ixritia.maha.broadcast.TRACK_CHANGED");
			iFilt.addAction("com.ixritia.maha.broadcast.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio120874_AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilt);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter iFilt = new IntentFilter("com.ixritia.maha.SetRingtoneService.RINGTONE_SET");
			iFilt.addAction("com.ixritia.maha.SetRingtoneService.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio120874_SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, iFilt);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter iFilt = new IntentFilter("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilt.addAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilt.addAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilt.addAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilt.addAction("com.ixritia.maha.Radio120874.PlaylistManager.broadcast.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio120874_PlaylistManagerReceiver(this);
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, iFilt);
			}
		}
		// The UI is brought in line with the service in case state changed while the activity was
		// stopped.
		refreshPlaybackUi();
	}

	/**
	 * This callback is invoked when the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding, to avoid a
		// second write of the same file.
		if(playlistExpandable && !Radio120874_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();		
		LifecycleHelper.activityStopped(this);
	}

	/**
	 * The cache service's process is gone; cache calls wait until it is connected again.
	 */
	void onCacheServiceDisconnected() {
		audioCacheService = null;
	}

	/**
	 * -1 means the theme has not been looked up. onCreate fills it in.
	 */
	int themeId = -1;

}
