/*
 * Shows a podcast's episode list and drives playback, downloads, ringtone assignment, sharing and
 * a track-info dialog from it. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by Podcast14496_PlaylistManager, whose results come back as
 * broadcasts. Service handles (audioService, audioCacheService) and the playlist are shared fields
 * that every handler null-checks, because they can be missing at any moment. onStart binds the
 * audio and cache services and registers four broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them, so each start is paired with a stop. Track info runs as a chain: a
 * context-menu pick stores pendingTrackInfo and shows dialog 3, whose onPrepareDialog starts a
 * loader task whose results fill the trackInfo fields that dialog 2 displays.
 */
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * onClick dispatches on view id, covering play, pause, stop, previous, next and the shuffle and
 * repeat indicator boxes.
 */
public class Podcast14496 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The list shown in the ListView and handed to the audio service; it stays null until it is
	 * built from resources or loaded by the playlist manager.
	 */
	Playlist playlist;

	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper only while it is still -1, and the
	 * value is then reused for theming and the share fallback text.
	 */
	int themeId = -1;
	/**
	 * Static, so one value is shared by every instance; it gates the download entries in the
	 * context menu.
	 */
	private static boolean showDownloadOptions = true;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	TextView timeCurrentView;
	SeekBar seekBar;
	Runnable progressRunnable = new ProgressRunnable(this);
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * One Toast is reused for repeat-mode messages, so quick repeated taps replace its text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	AudioService audioService;

	/**
	 * serviceBound and serviceBinding together stop bindService from being called twice; binding
	 * is set when a bind is requested and both are cleared in onStop after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These capability flags gate context-menu groups 1 to 4 (ringtone, notification, alarm,
	 * share) in both menu creation and handling.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareMenu = false;
	/**
	 * Saved under "ShowingTrackInfo" so the info dialog contents can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; set before dialog 3 is shown because onPrepareDialog reads
	 * it, and saved as "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfo;
	private String statusText;

	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	private Podcast14496_PlaylistManagerReceiver playlistReceiver;
	/**
	 * One-shot request consumed and cleared by refreshListAdapter; onCreate resets it to false.
	 */
	boolean pendingAutoPlay;

	TrackInfoTask trackLoadTask;
	/**
	 * The trackInfo strings are what dialog 2 displays; an empty or null value hides that section,
	 * and all are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;
	boolean autoRestartEnabled = false;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * ListView state kept from onRestoreInstanceState until onResume applies it, then cleared so
	 * it is applied once.
	 */
	private Parcelable listState;

	private View trackInfoView;

	private static ListLayoutHelper layoutHelper = new ListLayoutHelper();
	/**
	 * Added to adapter positions to turn them into playlist indexes in the context menu, context
	 * actions and item clicks.
	 */
	private int listOffset;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private Podcast14496_AudioServiceReceiver audioServiceReceiver;
	/**
	 * Progress callbacks go through ProgressTicker, which holds a callback object bound to this
	 * activity.
	 */
	private ProgressTicker progressUpdater = new ProgressTicker(new ProgressCallback(this));
	private Podcast14496_SetRingtoneReceiver ringtoneReceiver;

	AudioCacheService audioCacheService;
	CacheLoadTask cacheLoadTask;
	private ServiceConnection cacheServiceConnection = new AudioCacheConnection(this);
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private Podcast14496_AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Referenced by the cache-related helper classes that share this activity's fields.
	 */
	AudioCacheStore playlistListener;

	/**
	 * Builds the share text: title, then a parenthesised list of album, artist and abbreviated
	 * date, then the URI. For example title "Ep 1", no album, artist "Ann" and a date give "Ep 1
	 * (Ann, <date>) <uri>". With no title only the URI is used, and a null item gives an empty
	 * label; the result is always passed through the listening_to format.
	 */
	private String buildListeningLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String track = item.getTitle();
			if (track != null && track.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					label = track + " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							// The date string is parsed to milliseconds so DateUtils can format it
							// for the device locale in abbreviated form.
							long millisecs = DateParser.parse(year).getTime();
							label += ", " + DateUtils.formatDateTime(this, millisecs, 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							long millisecs = DateParser.parse(year).getTime();
							label += ", " + DateUtils.formatDateTime(this, millisecs, 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						long millisecs = DateParser.parse(year).getTime();
						label += DateUtils.formatDateTime(this, millisecs, 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					label += ")";
				} else {
					label = track;
				}

				// The label always holds the title here, so a space separates it from the URI that
				// follows.
				if (label.length() > 0) {
					label += " ";
				}
				label += item.getUri();
			} else {
				// Without a title the URI alone is the label, and only when it is non-empty;
				// otherwise the label stays "".
				String name = item.getUri();
				if (name != null && name.length() > 0) {
					label = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Assigns a track as ringtone, notification or alarm sound by starting SetRingtoneService,
	 * after these checks in order: external storage mounted, playlist present, index valid, item
	 * not a live stream, and for ringtones a phone radio present. Each failed check shows its own
	 * toast; the service reports its outcome through the broadcasts ringtoneReceiver listens for.
	 */
	private void setTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		if (available) {
			boolean hasPlaylist = playlist != null;
			if (hasPlaylist) {
				// isValidIndex guards getItem, so an out-of-range position gives null and the
				// "could not get selected item" toast.
				AudioItem selectedItem = playlist.isValidIndex(position)? playlist.getItem(position) : null;
				boolean hasItem = selectedItem != null;
				if (hasItem) {
					if (selectedItem.getType().isLiveStream()) {
						String typeLabel = getSoundTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), 
								Toast.LENGTH_LONG).show();
					} else {
						// Defaults to true when there is no TelephonyManager, so the ringtone is
						// still attempted in that case.
						boolean isVoice = true;
						TelephonyManager telephonyManager = (TelephonyManager)
								getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							isVoice = telephonyManager.getPhoneType() !=
									TelephonyManager.PHONE_TYPE_NONE;
						}
						// Devices without a phone radio can still set notification and alarm
						// sounds; only the ringtone type is refused.
						if (!isVoice && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixritia.maha.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The playlist folder is passed along with the item so the service can
							// locate the item's file relative to it.
							intent.putExtra("com.ixritia.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.ixritia.maha.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeLabel throws IllegalArgumentException for any type other than the three
			// RingtoneManager constants, so type must be one of them.
			String typeLabel = getSoundTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; 0 is the value onCreate passes while track info is involved. The result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver, not as a
	 * return value.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.ixritia.maha.Podcast14496.PlaylistManager.action.LOAD", null,
				this, Podcast14496_PlaylistManager.class);
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Podcast14496_playlist.json");
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time; later calls only swap in the current playlist and cache
	 * service. It then restores the saved scroll position and, when pendingAutoPlay is set, may
	 * start the first track. A null listView skips everything.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						// Only set when non-null, so an adapter created before the cache service
						// bound keeps whatever state source it had.
						adapter.setStateSource(audioCacheService);
					}
				}
			}

			// getPreferences is this activity's own file; the keys read here are the ones
			// saveListPosition writes, and 0,0 (top of list) is used when none exist.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist; a paused session on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				// Cleared whether or not playback started, so the request fires at most once.
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and playlist, each only if present, then stores it as
	 * REPEAT_MODE in the shared preferences file named after SoundBoardActivity. A toast appears
	 * only for a non-empty message; the options-menu paths pass null and show none.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.ixritia.maha.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, so whatever reads it back must use the same constant
				// names.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can store it, and looks the title view
	 * up again when needed because playTrack and onStop null the cached reference.
	 */
	void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Whether the cache service holds a downloaded file for the given uri.
	 */
	boolean cachedFileExists(String uri) {
		// Gives false without touching the file system while the cache service is unbound or the
		// uri is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes position the current index, then hands the playlist to the audio service with player
	 * type 2 and autoplay on, and starts the play action for that index. A saved download progress
	 * from the cache service becomes a seek offset. The activity binds too if it is not bound yet,
	 * reusing the play intent.
	 */
	final void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is read through the adapter, so the adapter must already be set or this call
		// throws.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// A negative progress means nothing saved; 0 or more is sent as SEEK_TO so
				// playback resumes there.
				int seekTo = audioCacheService.getProgress(item.getUri());
				if (seekTo >= 0) {
					intent.putExtra("com.ixritia.maha.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropped so setStatusText looks the view up again.
			trackTitleView = null;
			// Covers a play request made before onStart's bind finished; serviceBinding is set
			// first so bindAudioService will not bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when both lists hold the same tracks.
	 */
	void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list is not identical to the current one, the new list is
				// taken only if the service's list isSameAs it; any other list makes the method
				// return without changing the service.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the item the service
					// is playing. Otherwise the item is looked up in the new list, first as an
					// item and then by URI. For example, if index 3 no longer matches but the
					// playing item sits at 5 in the new list, 5 is used.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							trackIndex = newPlaylist.indexOf(selectedItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(selectedItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// isValidIndex filters out -1 and out-of-range indexes, so no selection is forced
					// in those cases.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state, so the UI built from it
				// shows the right play, pause or stop state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Also reached when the service had no playlist yet, so the first list is always
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts.
	 */
	private String getSoundTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Asks the playlist manager to expand the playlist. A fresh playlist with manual load mode,
	 * repeat off and the current shuffle mode is built and registered with setCurrentPlaylist. The
	 * EXPAND intent carries the resource array ids and the JSON file name, and
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. The refresh spinner is shown while
	 * this runs.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.ixritia.maha.Podcast14496.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast14496_PlaylistManager.class);

		ShuffleMode shuffleMode = getShuffleMode();
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setPath("Podcast14496/podcast_playlist_501115_495624_14496")
			.setLoadMode(LoadMode.MANUAL)
			.setShuffleMode(shuffleMode)
			.setRepeatMode(RepeatMode.OFF)
			.setOwnerClass("com.ixritia.maha.Podcast14496_Episode")
			.build();
		if (newPlaylist != null) {
			// The playlist reaches the manager through setCurrentPlaylist, not as an intent extra,
			// so this call must come before startService.
			Podcast14496_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast14496_track_files);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast14496_track_titles);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast14496_track_descriptions);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast14496_track_types);
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Podcast14496_playlist.json");
			intent.putExtra("com.ixritia.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When the builder returns null, the list is refreshed with whatever playlist is
			// already loaded.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its pixel offset for refreshListAdapter to restore, plus
	 * the player state and current index when a playlist exists. commit writes synchronously
	 * before returning.
	 */
	private void saveListPosition() {
		ListView listView = getListView();
		int listIndex = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		// An empty list has no child views, so the offset falls back to 0.
		int listTop = view == null? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper is told before super, which may finish the activity.
		LifecycleHelper.activityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first pushes this playlist into the service, so the button plays this
					// list even when the service held another.
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", 
							playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next are service actions;
				// otherwise only the local cursor moves and the list redraws to show the new
				// selection.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL advance mode is passed because this step comes from the user, not
					// from a track ending.
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// the toggled mode and its message are computed but not applied
				ShuffleMode mode = getShuffleMode();
				String message;
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
				// missing playlist counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the row's adapter position (onCreateContextMenu passes menuInfo.position
	 * as the id) and the group id selects the action. Groups: 1-3 set sound, 4 share, 6 info, 11
	 * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		// An id of -1 is not one of these row items and goes to super.
		if (index != -1) {
			// Converts the adapter position into a playlist index, matching the offset added when
			// the menu was built.
			index += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (canSetRingtone) {
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (canSetNotification) {
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (canSetAlarm) {
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						// getItem is called without an isValidIndex check here; the menu is only
						// built for valid indexes, which is what keeps this call in range.
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String listeningText = buildListeningLabel(selectedItem);
							// Falls back to the app name when the label built for the item comes
							// out empty.
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						// pendingTrackInfo must be set before showDialog(3), because
						// onPrepareDialog for dialog 3 reads it to start the loader.
						pendingTrackInfo = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote()) {
						if (!selectedItem.getType().isLiveStream()) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent starts it, so the download is requested either way.
							// The last argument here and AUTOPLAY both select play after download.
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixritia.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote()) {
						if (!selectedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// Same as download-and-play, but with autoplay off in both paths.
								audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixritia.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; with no binding the pick does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;

			case 14:
				// Stream and play both go through playTrack, which resumes from any saved cache
				// progress.
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			case 16:
				// Pause and stop are sent only when the row is the service's current track on this
				// same playlist; any other row does nothing.
				if (audioService != null && playlist != null) {
					boolean isTrack = playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isCurrentTrack(index);
					if (isTrack) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isTrack = playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isCurrentTrack(index);
					if (isTrack) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// Rewind on the playing track seeks the service to 0 and clears saved progress; on
				// another track it only clears saved progress. The adapter redraws only when
				// something changed, so the row's progress display updates.
				if (audioService != null && playlist != null) {
					boolean isTrack = playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isCurrentTrack(index);
					boolean stateChange = false;
					if (isTrack) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						stateChange = true;

					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						stateChange = true;
					}

					if (stateChange) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// that starts it when unbound.
							audioCacheService.deleteAudio(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixritia.maha.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				// Returns directly, so unknown groups skip the handled = true below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the layout, theme, action bar and context menu, restores the saved track-info and
	 * refresh state, and then obtains the playlist. How the playlist is obtained depends on
	 * whether the playlist manager is already loading or expanding and whether the playlist can be
	 * expanded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, layoutHelper.getSetting(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast14496_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB colour with alpha 0x7F, a half-transparent dark grey laid over the background
			// image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo = false;
		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was in progress when the activity was
			// torn down.
			if (pendingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded from the saved JSON (result
		// comes by broadcast); otherwise the playlist is built straight from the resource arrays
		// and the list filled at once.
		if (!Podcast14496_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast14496_track_types, 
					R.array.Podcast14496_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day; 0 is used while track info is shown or being restored.
				long maxAgeMilliSecs = showingTrackInfo || restoringTrackInfo? 0 : DateUtils.DAY_IN_MILLIS; 
				loadPlaylistIfStale(maxAgeMilliSecs);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this)
					.setPath("Podcast14496/podcast_playlist_501115_495624_14496")
					.setResources(this, R.array.Podcast14496_track_files,
							R.array.Podcast14496_track_titles,
							R.array.Podcast14496_track_descriptions,
							R.array.Podcast14496_track_types)
					.setLoadMode(LoadMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClass("com.ixritia.maha.Podcast14496_Episode");
				playlist = builder.build();
				refreshListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast14496_track_types, 
						R.array.Podcast14496_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast14496_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View contentLayout = findViewById(R.id.contentLayout);
		LifecycleHelper.setupLayout(this, (LinearLayout) contentLayout);
		ActivityThemer.apply(this);

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds a per-row menu whose entries depend on the item and its cache and player state. Each
	 * entry uses the adapter position as its item id and the action code as its group id, which
	 * onContextItemSelected decodes. Nothing is added for a missing playlist or an out-of-range
	 * row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
		int position = menuInfo.position + listOffset;
		boolean hidden = playlist == null
				|| !playlist.isValidIndex(position);
		if (!hidden) {
			AudioItem contextItem = playlist.getItem(position);
			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.getTitle());
				// Track info is offered only when the row has an item.
				menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// download, play and delete options need the cache service
			if (audioCacheService != null) {
				// A row is downloadable when its item is remote, is not a local file and is not
				// already cached.
				boolean downloadable = contextItem != null
						&& contextItem.isRemote()
						&& !contextItem.isLocalFile()
						&& !audioCacheService.isCached(contextItem.getUri());
				if (downloadable) {
					if (showDownloadOptions) {
						CacheStatus status = audioCacheService.getStatus(contextItem.getUri());
						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing; download-and-play is also hidden
						// while it streams.
						boolean enabled = status != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (enabled) {
							status = audioCacheService.getStatus(contextItem.getUri());
							if (status != CacheStatus.STREAMING) {
								menu.add(11, menuInfo.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, menuInfo.position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = 
							audioCacheService.getStatus(contextItem.getUri()) == CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, menuInfo.position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamStatus = audioCacheService.getStatus(contextItem.getUri());
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamStatus != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, menuInfo.position, 0, R.string.audio_context_menu_stream);
					}						
					// Pause, stop and rewind apply only when this playlist is the service's and
					// this row is its current track.
					boolean matches = audioService != null
							&& playlist.isSameAs(audioService.getPlaylist());
					boolean isTrack = matches
							&& playlist.isCurrentTrack(position);
					if (isTrack && audioService.isPlaying()) {
						menu.add(16, menuInfo.position, 0, R.string.audio_context_menu_pause);
					}
					if (isTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, menuInfo.position, 0, R.string.audio_context_menu_stop);
						// Rewind is shown only when the service position is past 0; other tracks
						// show it when their saved cache progress is past 0.
						boolean enabled = audioService != null && audioService.getPosition() > 0;
						if (enabled) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = audioCacheService.getProgress(contextItem.getUri());
						if (progress > 0) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Not downloadable means cached, local or not remote; such rows get play,
					// pause, stop and rewind chosen from the playlist's own player state.
					boolean matches = audioService != null
							&& playlist.isSameAs(audioService.getPlaylist());
					boolean isTrack = matches && playlist.isCurrentTrack(position);
					PlayerState state = playlist.getPlayerState(); 
					// Play is offered for every row except the current track while it is playing.
					boolean enabled = !isTrack
							|| state != PlayerState.Playing;
					if (enabled) {
						menu.add(15, menuInfo.position, 0, R.string.audio_context_menu_play);
					}
					if (isTrack) {
						// Pause covers Preparing as well as Playing, so a track that is still
						// starting can be paused.
						enabled = state == PlayerState.Playing
								|| state == PlayerState.Preparing;
						if (enabled) {
							menu.add(16, menuInfo.position, 0, R.string.audio_context_menu_pause);
						}
						enabled = state != PlayerState.Stopped;
						if (enabled) {
							menu.add(17, menuInfo.position, 0, R.string.audio_context_menu_stop);
						}
						enabled = audioService != null && audioService.getPosition() > 0;
						if (enabled) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = audioCacheService.getProgress(contextItem.getUri());
						if (progress > 0) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (contextItem != null) {
						// Delete is offered only for items present in the cache.
						boolean isDeletable = audioCacheService.isCached(contextItem.getUri());
						if (isDeletable) {
							menu.add(19, menuInfo.position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (canShare) {
				menu.add(4, menuInfo.position, 0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 from DialogFactory, 3 an indeterminate progress dialog shown while track info
	 * loads, 2 the info dialog. With managed dialogs these are created once and refilled by
	 * onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 3: // progress while the track info is read
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;

		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState look up views inside
			// it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			infoDialogBuilder.setTitle(R.string.track_info_dialog_title);
			infoDialogBuilder.setView(trackInfoView);
			infoDialogBuilder.setPositiveButton(android.R.string.ok, 
					new InfoOkListener(this));
			infoDialogBuilder.setOnCancelListener(new InfoCancelListener(this));
			dialog = infoDialogBuilder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * refreshMenuItem is kept only when needRefreshAction is set. A refresh requested before the
	 * menu existed (progressWhenReady) gets its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
				if (shareProvider != null) {
					// Share history is kept in its own file name for this provider.
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, true);
		// The refresh item is kept only while needRefreshAction is set; otherwise it is removed
		// and the reference dropped so the spinner calls become no-ops.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.activityDestroyed(this);
		super.onDestroy();

		// The loader is cancelled and dropped so a result arriving after destruction finds no
		// task.
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		// Drawables are detached from the background view before it is released.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist travels through
	 * setCurrentPlaylist, and FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen forward
	 * instead of stacking another. The start runs through LifecycleHelper.runWithTransition.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		// A negative index, possible if listOffset is negative, opens nothing.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast14496_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast14496_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.runWithTransition(this, new DelayedIntentRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;

		} else if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;

		} else if (id == R.id.refresh) {
			// The position is saved first so the list can return to the same rows once the
			// expanded playlist is shown.
			saveListPosition();
			expandPlaylist();
			handled = true;

		} else if (id == R.id.share) {
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;

		} else if (id == R.id.shuffle_mode_on) {
		} else if (id == R.id.shuffle_mode_off) {
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (id == R.id.goto_current_track) {
			// The episode screen opens only when the service holds this same playlist and it has a
			// current index; otherwise a toast explains there is none.
			boolean current = false;
			int trackIndex = -1;
			if (playlist != null
					&& audioService != null) {
				current = playlist.isSameAs(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			if (current && trackIndex != -1) {
				Intent intent = new Intent(this, Podcast14496_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast14496_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}

		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * The list position is saved on every pause so it survives leaving the screen.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.activityPaused(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills the info view from the trackInfo fields, showing each section's heading,
	 * divider and text only when its value is non-empty. For dialog 3, starts the loader that
	 * suits the pending item. Dialog 2 is filled only while showingTrackInfo is set and the view
	 * exists.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null 
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null 
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the scroll view so it runs after the dialog
							// has been laid out, when a scroll position can take effect.
							scrollView.post(new DescriptionScroller(this, scrollView));
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			// A live stream gets a ListenerStatsTask on its URI; other items get an AssetInfoTask
			// for bundled assets or a FileTrackLoader otherwise. Each task is stored in
			// trackLoadTask so onDestroy can cancel it.
			AudioItem contextItem = pendingTrackInfo;
			if (contextItem != null) {
				if (contextItem.getType().isLiveStream()) {
					pendingTrackInfo = contextItem;
					StreamLoadCallback callback = new StreamLoadCallback(this, contextItem);
					ListenerStatsTask task = new ListenerStatsTask(callback);
					trackLoadTask = task;
					task.execute(contextItem.getUri());
				} else {
					pendingTrackInfo = contextItem;
					TrackLoadCallback callback = new TrackLoadCallback(this, contextItem);
					if (contextItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackLoadTask = task;
						try {
							String baseUri = contextItem.getUri();
							String folder = playlist.getFolder();
							if (folder != null
									&& !"".equals(folder)) {
								// Asset paths are relative to the playlist folder, so folder
								// "Podcast14496" and uri "ep1.mp3" open "Podcast14496/ep1.mp3".
								baseUri = folder + "/" + baseUri;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(baseUri);
							task.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackLoadTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new LoadFailureRunnable(this, contextItem));
							}
						}
					} else {
						FileTrackLoader task = new FileTrackLoader(callback);
						trackLoadTask = task;
						task.execute(contextItem.getUri());
					}
				}
			} else {
				// With no pending item, for example after recreation lost it, NoTrackRunnable is
				// posted in the same way.
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible;
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			if (playlist != null
					&& audioService != null) {
				visible = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// Visible only when the service holds this same playlist and it has a current
				// index, the same test the item's handler uses.
				currentItem.setVisible(visible && trackIndex != -1);
			} else {
				currentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to the screen, an expanded playlist is expanded again, and a saved one is
		// reloaded if it is older than one day.
		if (playlistExpandable) {
			LifecycleHelper.update();
			PlaylistStatus status = Podcast14496_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it once to the ListView.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		// The list state is applied before LifecycleHelper is told the activity resumed.
		LifecycleHelper.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The scroll offset is saved only while the info
	 * dialog is showing. "StartProgressWhenActionReady" holds progressWhenReady.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only when non-null; onCreate takes its presence as the sign that a fetch was
		// under way.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view, so it is current only
		// while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the cache, audio, ringtone and playlist
	 * receivers. Each is guarded by a flag or a null check that onStop resets, so repeated starts
	 * do not double-bind or double-register.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.activityStarted(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent service = new Intent("com.ixritia.maha.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// Binding with BIND_AUTO_CREATE creates the cache service if needed; its handle
			// arrives later through cacheServiceConnection.
			bindService(service, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixritia.maha.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added, so broadcasts must carry that category to match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast14496_AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.ixritia.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixritia.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixritia.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixritia.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast14496_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.ixritia.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixritia.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast14496_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast14496_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache load, unbinds both services and unregisters all receivers. It also clears the view
	 * references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean canSave = !Podcast14496_PlaylistManager.isSavingOrExpanding(this);
			if (canSave) {
				savePlaylist();
			}
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter stops reading from the cache service before that service is unbound.
			adapter.setStateSource(null);
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.activityStopped(this);
	}

	/**
	 * Share text prefers the service's now-playing text, skipping the no_track placeholder,
	 * followed by the current item's URI. Without a track in the service it uses the playlist's
	 * current item label, and as a last resort "listening to" plus the app name.
	 */
	private Intent buildShareIntent() {
		String listeningText = "";
		if (audioService != null
				&& audioService.hasTrack()) {
			String title  = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				listeningText = getString(R.string.listening_to, title);
			}
			AudioItem selectedItem = audioService.getCurrentItem();
			if (selectedItem != null) {
				if (listeningText.length() > 0) {
					listeningText += " ";
				}
				listeningText += selectedItem.getUri();
			}
		} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
			AudioItem selectedItem = playlist.getCurrentItem();
			listeningText = buildListeningLabel(selectedItem);
		}
		String listeningTo = listeningText.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId))
				: listeningText;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	/**
	 * When the refresh item does not exist yet, progressWhenReady records the request so
	 * onCreateOptionsMenu can show the spinner. Once the spinner is shown, the flag is cleared.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears progressWhenReady, so a spinner request made before the menu existed is dropped
	 * too.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Binds with player type 2, the same type used throughout this activity; the binding flags
	 * prevent a second bind while one is pending or held.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.ixritia.maha.audio.action.START", null,
					this, AudioService.class);
			service.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * True when the service holds a playlist isSameAs this one, whatever its play state; onClick
	 * uses this to decide between service actions and local cursor moves.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null 
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The playlist is registered with setCurrentPlaylist before the SAVE intent starts, so the
	 * manager has it when it handles the save.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixritia.maha.Podcast14496.PlaylistManager.action.SAVE",
				null, this, Podcast14496_PlaylistManager.class);
		intent.putExtra("com.ixritia.maha.PlaylistManager.extra.FILENAME", "Podcast14496_playlist.json");
		Podcast14496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
