/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and delete
 * actions. In onStart it loads the playlist, shows the track at trackIndex or at the intent's
 * TRACK_INDEX, binds to the audio and cache services, and registers three broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them all. This class never assigns audioService
 * or audioCache a service and only clears them in onStop, so nearly every method checks them for
 * null. When the cache service is unbound, most actions fall back to sending it intents instead.
 * Play requests go to the audio service as intents that carry the track index and the seek bar
 * position, and that position is also stored per URI in the cache.
 */
package com.ixritia.maha;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast14496_Episode extends SherlockActivity {
  /**
   * Ids for the items of the play/pause context menu, dispatched in onContextItemSelected; the
   * options menu uses R.id values instead.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Shared by every instance; onCreate reads its "list" setting when it sets up the action bar.
   */
  private static ListLayoutHelper helper = new ListLayoutHelper();

  /**
   * Stays -1 until onCreate finds this screen's entry in the class-name array; if there is no
   * match, the action bar shows the app name instead.
   */
  int classIndex = -1;
  /**
   * Index into playlist of the episode on screen, or -1 when none is shown; saved under "Track" in
   * onSaveInstanceState and read back in onCreate.
   */
  int trackIndex = -1;

  /**
   * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
   */
  private boolean showShareMenu = false;
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Static, so it holds for all instances; when false, onPrepareOptionsMenu hides the three
   * download items and the context menu leaves out both download entries.
   */
  private static boolean downloadEnabled = true;

  private ImageView backgroundImage;

  Playlist playlist;
  /**
   * Starts as STREAM but is replaced from preferences on every onStart; MENU_PLAY passes it to
   * playTrack.
   */
  PlaybackSource playMode = PlaybackSource.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  SeekBar seekBar;
  ProgressBar downloadProgress;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;

  final Handler handler = new Handler();
  /**
   * Both listeners are built with this activity, and updatePlayPauseButtons swaps which one the
   * buttons container uses.
   */
  private PlayClickListener playClickListener = new PlayClickListener(this);
  private PauseClickListener pauseClickListener = new PauseClickListener(this);

  private Podcast14496_Episode_AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound is only read and cleared here; serviceBinding is set when a bind is requested, so
   * onStart does not issue a second bind while one is pending.
   */
  boolean serviceBound;
  private boolean serviceBinding;
  AudioService audioService;

  private ServiceConnection audioServiceConnection = new Podcast14496_Episode_AudioServiceConnection(this);

  private Podcast14496_Episode_AudioCacheServiceReceiver cacheReceiver;
  /**
   * Same pair of flags as serviceBound and serviceBinding, but for the cache service connection.
   */
  boolean cacheBound;
  private boolean cacheBinding;
  AudioCacheService audioCache;

  private ServiceConnection cacheServiceConnection = new Podcast14496_Episode_CacheServiceConnection(this);

  private Podcast14496_Episode_FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Started by showProgressTimer and stopped by pauseUi; it ticks a ProgressTickListener built
   * with this activity.
   */
  private ProgressTicker progressTimer = new ProgressTicker(new ProgressTickListener(this));
  boolean hasCache;
 
  /**
   * The view is looked up lazily because onStop nulls statusText, so the first call after a
   * restart finds it again; a missing view makes the call a no-op.
   */
  final void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * STOPPED and READY blank the status line; any other state shows the label the state gives for
   * this context.
   */
  final void setStatusState(CacheStatus state) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(state.getLabel(this));
      }
    }
  }

  final void updateStatusFromCache(String fromUri) {
    if (audioCache != null) {
      CacheStatus state = audioCache.getStatus(fromUri);
      setStatusState(state);
    }
  }

  /**
   * A progress of 0 leaves the seek bar and time text as they were, so showTrack does not reset a
   * bar that already has another value.
   */
  final void updateProgressFromCache(String fromUri) {
    if (audioCache != null) {
      int progress = audioCache.getProgress(fromUri);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTimeText(TimeFormatter.format(progress));
      }
    }
  }

  /**
   * Callers test the return value and then use the seekBar field directly, which holds the same
   * view after this call.
   */
  final SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private void setTotalTimeText(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * Sets the bar and the elapsed time text back to the start; the maximum and total time are left
   * alone.
   */
  final void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Re-finds the seek bar on each call, then takes two paths. When the service has this playlist,
   * is on trackIndex and is prepared, the maximum, position and total time come from the service,
   * and progressUpdater is posted again after 1000 ms while it plays. Otherwise the position comes
   * from the cache entry for the shown item's URI. Nothing happens while audioService is null.
   */
  final void updateProgress() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      // Both flags need the same playlist; a service playing another track of this playlist does
      // not count as current.
      boolean isCurrentPlaylist = (playlist != null &&  playlist.isSameAs(audioService.getPlaylist()));
      boolean isCurrentTrack = isCurrentPlaylist && (audioService.getTrackIndex() == trackIndex);

      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        int seekPosition = audioService.getPosition();
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        // A duration of 0 or less is shown as "0:00" instead of being formatted.
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Rescheduled only while playing, so pausing or stopping ends the one-second refresh
          // loop after its next run.
          seekBar.postDelayed(progressUpdater, 1000L);
        }

      } else {
        // getItem may give null for an out-of-range trackIndex such as -1, which leads to the
        // plain reset below.
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }
        if (audioCache != null && item != null) {
          int progress = audioCache.getProgress(item.getUri());
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          // With no cache or no item the bar is zeroed but the elapsed time text keeps its last
          // value.
          seekBar.setProgress(0);
        }
      }
      // Attached again on every call because the seek bar reference was just looked up again.
      seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
      // The pause button shows only when the service plays this exact track; playing another track
      // leaves the play button up.
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

  final void setCurrentTimeText(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * Returns 0 when the seek bar view is missing, so play intents then ask the service to start
   * from the beginning.
   */
  private int getSeekPosition() {
    int seekPosition = 0;
    if (getSeekBar() != null) {
      seekPosition = seekBar.getProgress();
    }
    return seekPosition;
  }

  /**
   * Returns an empty string when there is no playlist or no track shown. isCurrentTrack rejects empty URIs, so an
   * empty current URI never matches a broadcast.
   */
  final String getCurrentUri() {
    String fromUri = "";
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      fromUri = item.getUri();
    }

    return fromUri;
  }

  /**
   * Skips the add when an item with this id already exists, so calling it twice for the same id
   * leaves one entry; items go in group 0 with order 0.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int itemText) {
    android.view.MenuItem item = menu.findItem(itemId);
    if (item == null) {
      menu.add(0, itemId, 0, itemText);
    }
  }

  /**
   * True when the service holds a playlist the same as this one, whatever track it is on; false
   * while unbound or without a playlist.
   */
  private boolean isServiceOnThisPlaylist() {
    boolean isActive = false;

    if (audioService != null) {
      if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
        isActive = true;
      }
    }
    return isActive;
  }

  /**
   * Stricter than isServiceOnThisPlaylist: the service's track index must also equal trackIndex.
   */
  private boolean isServiceOnThisTrack() {
    boolean isActive = false;

    if (audioService != null) {
      if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && audioService.getTrackIndex() == trackIndex) {
        isActive = true;
      }
    }
    return isActive;
  }

  /**
   * Used to match URIs from the service or from broadcasts against the shown track; null and empty
   * inputs are rejected before comparing.
   */
  final boolean isCurrentTrack(String fromUri) {
    return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
  }

  /**
   * False while the cache is unbound, and false when the URI is queued, downloading, downloaded or
   * playing; any other status, including NONE, PAUSED and STREAMING, allows a download.
   */
  private boolean isDownloadable(String fromUri) {
    boolean downloadable = false;
    if (audioCache != null) {
      CacheStatus state = audioCache.getStatus(fromUri);
      if (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING
          || state == CacheStatus.DOWNLOADED || state == CacheStatus.PLAYING) {
        downloadable = false;
      } else {
        downloadable = true;
      }
    }
    return downloadable;
  }

  /**
   * True only for QUEUED or DOWNLOADING; false while the cache is unbound.
   */
  private boolean isQueuedOrDownloading(String fromUri) {
    boolean active = false;
    if (audioCache != null) {
      CacheStatus state = audioCache.getStatus(fromUri);
      if (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING) {
        active = true;
      }
    }
    return active;
  }

  /**
   * Shows the go-to-current item when the service is on this playlist and the playlist's current
   * index differs from the shown track, e.g. shown track 3 with current index 5. The menu is
   * invalidated only when visibility actually flips, which avoids needless rebuilds.
   */
  final void updateGotoCurrentMenu() {
    if (gotoCurrentTrackItem != null) {
      boolean isVisible = gotoCurrentTrackItem.isVisible();
      boolean showGotoItem = false;
      // With no service or no shown track the item is hidden.
      if (audioService != null && trackIndex != -1) {
        if (isServiceOnThisPlaylist()
            && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
          showGotoItem = true;
        }
      }

      if (isVisible != showGotoItem) {
        gotoCurrentTrackItem.setVisible(showGotoItem);
        invalidateOptionsMenu();
      }
    }
  }

  /**
   * Sets the download, cancel and delete options to match the cache status of the shown track, and
   * invalidates the menu once at the end if any of them changed. An item counts as cacheable when
   * it is remote and not yet cached.
   */
  final void updateDownloadMenus() {
    boolean menusChanged = false;
    if (audioCache != null && playlist != null) {
      String fromUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isCacheable = item != null && item.isRemote() && !audioCache.isCached(fromUri);

      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        // Download is offered only for a cacheable item whose status still allows a download, e.g.
        // not while QUEUED.
        boolean showMenuItem = isCacheable && isDownloadable(fromUri);
        if (isVisible != showMenuItem) {
          downloadItem.setVisible(showMenuItem);
          menusChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        // Here cancel is shown only while the status is exactly DOWNLOADING.
        boolean isActive = isCacheable
            && audioCache != null && audioCache.getStatus(fromUri) == CacheStatus.DOWNLOADING;

        if (isVisible != isActive) {
          cancelDownloadItem.setVisible(isActive);
          menusChanged = true;
        }
      }

      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        // Delete needs a remote item that is already in the cache; local and bundled files never
        // get it.
        boolean deletable = item != null && item.isRemote() && audioCache.isCached(getCurrentUri());
        if (isVisible != deletable) {
          deleteItem.setVisible(deletable);
          menusChanged = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        menusChanged = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        menusChanged = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        menusChanged = true;
      }
    }

    if (menusChanged) {
      invalidateOptionsMenu();
    }
  }

  /**
   * Plays the shown track by one of three routes. Local or bundled files go straight to the audio
   * service. Remote playable items need the bound cache: a cached copy is played, an uncached one
   * is streamed in STREAM mode, and in any other mode a download is started. In each route that
   * plays, the current seek position is written to the cache first and sent to the service as
   * SEEK_TO. Nothing happens for an invalid trackIndex.
   */
  void playTrack(PlaybackSource playbackMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // When bound, the service first gets this playlist, since the TRACK_INDEX extra sent below
      // is an index into it.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.setPlayerType(2);
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isBundled()) {
          Intent intent = new Intent("com.ixritia.maha.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);

          int seekPosition = getSeekPosition();
          intent.putExtra("com.ixritia.maha.extra.SEEK_TO", seekPosition);
          if (audioCache != null) {
            audioCache.setProgress(item.getUri(), seekPosition);
          }

          // The status line is set right away instead of waiting for a broadcast from the service.
          setStatusState(CacheStatus.PLAYING);
          startAudioService(intent);
        } else if (!item.isUnplayable() && item.isRemote()) {
          if (audioCache != null) {
            if (audioCache.isCached(item.getUri())) {
              Intent intent = new Intent("com.ixritia.maha.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);

              int seekPosition = getSeekPosition();
              intent.putExtra("com.ixritia.maha.extra.SEEK_TO", seekPosition);
              audioCache.setProgress(item.getUri(), seekPosition);

              // A cached item reads STREAMING only when the service is already streaming this same
              // URI; otherwise it reads PLAYING.
              if (audioService != null && audioService.getCurrentItem() != null
                  && isCurrentTrack(audioService.getCurrentItem().getUri())
                  && audioService.isStreaming()) {
                setStatusState(CacheStatus.STREAMING);
              } else {
                setStatusState(CacheStatus.PLAYING);
              }
              startAudioService(intent);
            } else {
              if (playbackMode == PlaybackSource.STREAM) {
                Intent intent = new Intent("com.ixritia.maha.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.ixritia.maha.extra.SEEK_TO", seekPosition);
                audioCache.setProgress(item.getUri(), seekPosition);

                // The reverse of the cached case: an uncached item reads PLAYING only if the
                // service already plays this URI from cache, else STREAMING.
                if (audioService != null && audioService.getCurrentItem() != null
                    && isCurrentTrack(audioService.getCurrentItem().getUri())
                    && audioService.isPlayingFromCache()) {
                  setStatusState(CacheStatus.PLAYING);
                } else {
                  setStatusState(CacheStatus.STREAMING);
                }
                startAudioService(intent);
              } else if (isDownloadable(item.getUri())) {
                String fromUri = item.getUri();
                if (fromUri != null && fromUri.length() > 0) {
                  if (StorageUtils.isExternalStorageAvailable()) {
                    int seekPosition = getSeekPosition();
                    audioCache.setProgress(item.getUri(), seekPosition);

                    // Same arguments as the download-and-play context item; a false result means
                    // the download did not start and the user sees a toast.
                    if (!audioCache.downloadAudio(fromUri,
                        false, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download,
                          Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            // Remote items cannot be played or downloaded while the cache service is unbound, so
            // the user is told instead.
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Exactly one of the play and pause buttons is visible, and a click on the surrounding container
   * does the opposite of the current state, pausing while playing.
   */
  void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Records a new status for fromUri in the cache; when the service reports a position other than
   * -1 that position is stored with it. Does nothing without a URI, cache or playlist.
   */
  final void updateCacheStatus(String fromUri, CacheStatus state) {
    if (fromUri != null && audioCache != null && playlist != null) {
      if (audioService != null) {
        int trackPos = audioService.getPosition();
        if (trackPos != -1) {
          audioCache.setProgress(fromUri, trackPos, state);
        } else {
          audioCache.setStatus(fromUri, state);
        }
      } else {
        audioCache.setStatus(fromUri, state);
      }
    }
  }

  /**
   * Pauses only when the service is on this exact playlist and track; the cache is marked PAUSED
   * before the PAUSE intent is sent, so the status is already stored when the service reacts.
   */
  final void pausePlayback() {
    boolean isCurrentMedia = false;
    if (audioService != null) {
      if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && audioService.getTrackIndex() == trackIndex) {
        isCurrentMedia = true;
      }
      if (isCurrentMedia) {
        if (audioCache != null) {
          audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
        }
        Intent intent = new Intent("com.ixritia.maha.audio.action.PAUSE", null,
            getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  /**
   * Stops only the on-screen ticker; playback itself is not touched.
   */
  final void pauseUi() {
    if (progressTimer != null) {
      progressTimer.stop();
    }
  }

  /**
   * The ticker starts only once the elapsed time view has been looked up, since it is also made
   * visible here.
   */
  final void showProgressTimer() {
    if (progressTimer != null && currentTimeText != null) {
      progressTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * startService keeps the service running on its own terms, and the same intent is then used to
   * bind when not yet bound. When already bound, the progress views are refreshed at once.
   */
  void startAudioService(Intent intent) {
    startService(intent);

    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateProgress();
    }
  }

  /**
   * Prefers the cache's status for the URI and uses defaultStatus when there is none, e.g. NONE
   * with default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
   */
  final CacheStatus resolveState(String fromUri, CacheStatus defaultStatus) {
    CacheStatus state = CacheStatus.NONE;
    if (audioCache != null) {
      state = audioCache.getStatus(fromUri);
    }

    if (state == CacheStatus.NONE) {
      return defaultStatus;
    } else {
      return state;
    }
  }

  /**
   * Fills every detail view for the item at pos and makes it the shown track. A pos with no item,
   * such as -1, changes nothing, not even trackIndex. After the text it syncs status, progress,
   * menus, buttons and player state.
   */
  void showTrack(int pos) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        trackIndex = pos;

        String title = item.getTitle();
        String description = item.getDescription();
        String artist = "";
        String pubDate = "";
        // A parseable date becomes a relative span with minute resolution and abbreviated units;
        // an unparseable one is shown as its raw string.
        if (item.getDate() != null && item.getDate().length() > 0) {
          Date itemDate = DateParser.parse(item.getDate());
          Date now = new Date();

          if (itemDate != null) {
            pubDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                .toString();
          } else {
            pubDate = item.getDate();
          }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // Shown 1-based, e.g. trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y
          // string.
          String trackPos = getString(R.string.x_of_y, trackIndex + 1,
              playlist.size());
          if (textView != null) {
            textView.setText(trackPos);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
          if (textView != null) {
            textView.setText(pubDate);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (description != null) {
          if (textView != null) {
            textView.setText(description);
          }
        } else {
          if (textView != null) {
            textView.setText(getString(R.string.no_description));
          }
        }

        textView = (TextView) findViewById(R.id.artist_heading);
        View divider = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        // artist stays empty in this method, so the heading, divider and text for it are hidden.
        if (artist.length() > 0) {
          textView = (TextView) findViewById(R.id.artist_heading);
          if (textView != null) {
            textView.setVisibility(View.VISIBLE);
          }
          divider = findViewById(R.id.artist_line);
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          textView = (TextView) findViewById(R.id.artist_text);
          if (textView != null) {
            textView.setText(artist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          textView = (TextView) findViewById(R.id.artist_heading);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
          divider = findViewById(R.id.artist_line);
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          textView = (TextView) findViewById(R.id.artist_text);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        updateStatusFromCache(item.getUri());
        updateProgressFromCache(item.getUri());

        // The item's duration is scaled by 1000 for the seek bar maximum, e.g. 90 gives a maximum
        // of 90000; a duration of 0 leaves the total time and maximum untouched.
        if (item.getDuration() > 0) {
          setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
          if (getSeekBar() != null) {
            seekBar.setMax(item.getDuration() * 1000);
          }
        }
        updateGotoCurrentMenu();
        updateDownloadMenus();

        // Same state handling as setPlayerState, applied here so a track opened mid-playback shows
        // the right controls without waiting for a broadcast.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());
          PlayerState state = audioService.getPlayerState();
          if (state == PlayerState.Playing) {
            updateProgress();
            showProgressTimer();
            setStatusState(resolveState(getCurrentUri(), CacheStatus.PLAYING));
          } else if (state == PlayerState.Paused) {
            pauseUi();
            setStatusState(CacheStatus.PAUSED);
          } else if (state == PlayerState.Stopped) {
            resetProgress();
            showProgressTimer();
            setStatusState(resolveState(getCurrentUri(), CacheStatus.STOPPED));
          } else if (state == PlayerState.Preparing) {
            showProgressTimer();
            if (playlist != null) {
              AudioItem shownItem = playlist.getItem(trackIndex);
              if (shownItem != null) {
                // Buffering is shown only for remote items with no cached copy; local and cached
                // items leave the status as is.
                if (shownItem.isRemote() && (audioCache == null ||
                                  !audioCache.isCached(shownItem.getUri()))) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // The lifecycle helper is told before finish(), instead of relying on the default back
    // behaviour.
    LifecycleHelper.activityBackPressed(this);
    finish();
  }

  /**
   * Handles the context menu ids. Download, download-and-play and delete call the cache directly
   * when it is bound and otherwise send an intent to the cache service with the shown URI; cancel
   * needs a bound cache. Any id not listed goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case MENU_DOWNLOAD_AND_PLAY:
      if (audioCache != null) {
        audioCache.downloadAudio(getCurrentUri(), false, true);
      } else {
        Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixritia.maha.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", true);
        startService(intent);
      }
      break;
    case MENU_DOWNLOAD:
      if (audioCache != null) {
        audioCache.downloadAudio(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixritia.maha.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;
    case MENU_CANCEL_DOWNLOAD:
      if (audioCache != null) {
        audioCache.cancelDownload(getCurrentUri());
      }
      break;
    case MENU_STREAM:
      playTrack(PlaybackSource.STREAM);
      break;
    case MENU_PLAY:
      playTrack(playMode);
      break;
    case MENU_PAUSE:
      if (isServiceOnThisTrack()) {
        pausePlayback();
      }
      break;
    case MENU_STOP:
      if (isServiceOnThisPlaylist()) {
        startService(new Intent("com.ixritia.maha.audio.action.STOP", null,
            getApplicationContext(), AudioService.class));
      }
      break;
    case MENU_REWIND:
      if (isServiceOnThisPlaylist()) {
        // The service is rewound whenever it is on this playlist, even on another track. The cache
        // progress reset goes to the playlist's current item, and the seek bar is zeroed only when
        // the service is on the shown track.
        audioService.seekTo(0);
        if (audioCache != null && playlist != null) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null) {
            audioCache.setProgress(currentItem.getUri(), 0);
          }
        }
        if (getSeekBar() != null && isServiceOnThisTrack()) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      break;
    case MENU_DELETE:
      if (audioCache != null) {
        audioCache.deleteAudio(getCurrentUri());
      } else {
        Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixritia.maha.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      break;
    default:
      handled = super.onContextItemSelected(item);
      break;
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast14496);

    TextView statusView = (TextView) findViewById(R.id.status_text);
    if (statusView != null) {
      try {
        // parseColor throws IllegalArgumentException for a string it cannot parse; that is ignored
        // and the view keeps its layout color.
        statusView.setTextColor(Color.parseColor("#bebebe"));
      } catch (IllegalArgumentException e) {
        // Ignore
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // All three play controls get the same context menu, built in onCreateContextMenu.
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Looks for this screen's class name, with the package prefix added, in the class-name arrays
    // and keeps its position for the action bar title. The break only leaves the inner loop.
    if (classIndex == -1) {
      int[] resArray = { R.array.activity_000_classes };
      classIndex = -1;

      for (int arrayPos = 0; arrayPos < resArray.length; arrayPos++) {
        int arrayResId = resArray[arrayPos];
        String[] classArray = getResources().getStringArray(arrayResId);
        String packageName = getPackageName() + ".";
        for (int j = 0; j < classArray.length; j++) {
          String fullClassName = packageName + classArray[j];
          if ("com.ixritia.maha.Podcast14496".equals(fullClassName)) {
            classIndex = j;
            break;
          }
        }
      }
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, true, helper.getSetting(this, "list"));
      if (classIndex >= 0) {
        ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, classIndex));
      } else {
        ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast14496_background_image);
    }

    View frost = findViewById(R.id.background_frosting);
    if (frost != null) {
      frost.setBackgroundColor(0x7f333333);
    }

    // Only the index is restored here; a playlist present now shows it at once, otherwise onStart
    // loads the playlist and shows it.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast14496_PlaylistManager.getCurrentPlaylist();
        showTrack(extraIndex);
      }
    }
    LifecycleHelper.activityCreated(this);
    // Volume keys then control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Built only when both the playlist and the bound cache are there. An uncached remote item gets
   * download, cancel, stream, pause and stop entries as its cache and playback status allow. A
   * local or cached item gets play unless that track is already playing, plus pause and stop.
   * Rewind needs a seek bar past 0, and delete needs a cached copy.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (playlist != null && audioCache != null) {
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
          if (downloadEnabled && isDownloadable(getCurrentUri())) {
            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
          }

          if (isQueuedOrDownloading(getCurrentUri())) {
            addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
          }
          String fromUri = getCurrentUri();
          boolean isStreamable = false;
          if (audioCache != null) {
            CacheStatus state = audioCache.getStatus(fromUri);
            // Streaming is offered only when the URI is not already streaming, downloading,
            // downloaded, playing or paused.
            if (state == CacheStatus.STREAMING
                || state == CacheStatus.DOWNLOADING || state == CacheStatus.DOWNLOADED
                || state == CacheStatus.PLAYING || state == CacheStatus.PAUSED) {
              isStreamable = false;
            } else {
              isStreamable = true;
            }
          }

          if (isStreamable) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
          }

          if (isServiceOnThisTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isServiceOnThisTrack()
              && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        } else {
          if (audioService != null) {
            if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (isServiceOnThisTrack() && audioService.isPlaying()) {
              addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isServiceOnThisTrack()
                && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
          } else {
            // With audioService null, isServiceOnThisTrack is false, so the first operand is true
            // and isPlaying is not called; play is always added here.
            if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
          }
        }

        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCache.isCached(getCurrentUri())) {
          addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  /**
   * Id 0 gets the dialog from DialogFactory; any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case 0:
      dialog = DialogFactory.create(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu and keeps the items whose visibility is changed later by
   * updateGotoCurrentMenu, updateDownloadMenus and onPrepareOptionsMenu. When sharing is on, the
   * share text is the title plus album, artist and date in brackets, then the URI. For title "Ep",
   * album "Show", artist "Ann" and a parseable date this gives "Ep (Show, Ann, <date>) " followed
   * by the URI, passed through the listening_to string.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareProvider != null) {
          shareProvider.setShareHistoryFileName("share_history.xml");
          String shareText = "";
          String baseText = getTitle().toString();

          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              String title = item.getTitle();
              String channelTitle = item.getAlbum();
              String author = item.getArtist();
              String pubDate = item.getDate();
              boolean isChannelTitle = channelTitle != null && channelTitle.length() > 0;
              boolean isAuthor = author != null && author.length() > 0;
              boolean isDate = pubDate != null && pubDate.length() > 0;
              if (isChannelTitle || isAuthor || isDate) {
                title += " (";
                if (isChannelTitle) {
                  title += channelTitle;
                  if (isAuthor) {
                    title += ", " + author;
                  }
                  if (isDate) {
                    // A date that fails to parse is left out of the brackets while the rest are
                    // kept.
                    Date pubFullDate = DateParser.parse(pubDate);
                    if (pubFullDate != null) {
                      title += ", " + DateUtils.formatDateTime(this,
                          pubFullDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                  }
                } else if (isAuthor) {
                  title += author;
                  if (isDate) {
                    Date pubFullDate = DateParser.parse(pubDate);
                    if (pubFullDate != null) {
                      title += ", " + DateUtils.formatDateTime(this,
                          pubFullDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                  }
                } else if (isDate) {
                  Date pubFullDate = DateParser.parse(pubDate);
                  if (pubFullDate != null) {
                    title += DateUtils.formatDateTime(this,
                        pubFullDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
                title += ")";
              }
              title += " ";
              shareText = title + item.getUri();
            }
          } else {
            // With no playlist the activity title is shared; with a playlist but no item at
            // trackIndex the share text stays empty.
            shareText = baseText;
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
              shareText));
          shareProvider.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Helper items are added after this screen's own items and the share handling.
    ActionBarHelper.addMenuItems(inflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    LifecycleHelper.activityDestroyed(this);
    super.onDestroy();
    // Runs after super.onDestroy and drops the image and background drawables, so the view no
    // longer holds them.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * The new intent replaces the stored one; the playlist changes only when the manager returns
   * one, and a track is shown only when TRACK_INDEX is given.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist latestPlaylist = Podcast14496_PlaylistManager.getCurrentPlaylist();
      if (latestPlaylist != null) {
        playlist = latestPlaylist;
      }

      int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (extraIndex != -1) {
        showTrack(extraIndex);
      }
    }
  }

  /**
   * Handles this screen's options items, each reported as handled; other ids go first to
   * ActionBarHelper and then to the superclass. Rewind works as in the context menu.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.stop:
      if (isServiceOnThisPlaylist()) {
        startService(new Intent("com.ixritia.maha.audio.action.STOP", null,
            getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    case R.id.download:
      if (audioCache != null) {
        handled = audioCache.downloadAudio(getCurrentUri(), false, false);
      } else {
        Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixritia.maha.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", false);
        startService(intent);
        handled = true;
      }
      handled = true;
      break;
    case R.id.cancel_download:
      if (audioCache != null) {
        audioCache.cancelDownload(getCurrentUri());
      }
      handled = true;
      break;
    case R.id.delete:
      if (audioCache != null) {
        audioCache.deleteAudio(getCurrentUri());
        handled = true;
      } else {
        Intent intent = new Intent("com.ixritia.maha.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixritia.maha.extra.FROM_URI", getCurrentUri());
        startService(intent);
        handled = true;
      }
      handled = true;
      break;
    case R.id.goto_current_track:
      if (playlist != null) {
        // An index of -1 means the playlist has no current track, which is reported with a toast
        // instead of showing anything.
        int pos = playlist.getCurrentIndex();
        if (pos != -1) {
          showTrack(pos);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    case R.id.rewind:
      if (isServiceOnThisPlaylist()) {
        audioService.seekTo(0);
        if (audioCache != null && playlist != null) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null) {
            audioCache.setProgress(currentItem.getUri(), 0);
          }
        }
        if (getSeekBar() != null && isServiceOnThisTrack()) {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      handled = true;
      break;
    default:
      if (!ActionBarHelper.handleMenuItem(this, item)) {
        handled = super.onOptionsItemSelected(item);
      } else {
        handled = true;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    LifecycleHelper.activityPaused(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      default:
        super.onPrepareDialog(id, dialog);
    }
  }

  /**
   * Runs each time the options menu is shown and sets visibility from scratch. Go-to-current needs
   * the service on this playlist with a current index other than -1 and other than trackIndex. The
   * download items also need downloadEnabled, and here cancel shows for QUEUED as well as
   * DOWNLOADING.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean visible = (playlist.isSameAs(audioService.getPlaylist()));
        int currentTrack = playlist.getCurrentIndex();
        if (visible && currentTrack != -1 && currentTrack != trackIndex) {
          visible = true;
        } else {
          visible = false;
        }
        gotoCurrentTrackItem.setVisible(visible);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    if (downloadEnabled && audioCache != null && playlist != null) {
      String fromUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isCacheable = item != null && item.isRemote() && !audioCache.isCached(fromUri);

      if (downloadItem != null) {
        downloadItem.setVisible(isCacheable && isDownloadable(fromUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(fromUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentUri()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LifecycleHelper.activityResumed(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Stores the shown index under the key onCreate reads back, -1 included.
    state.putInt("Track", trackIndex);
  }

  /**
   * Order matters: the playlist is loaded and a track shown, then the play mode is read, both
   * services are bound, receivers are registered and progress is refreshed. Each bind and each
   * receiver is guarded, so a repeated onStart without onStop neither binds twice nor registers
   * twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    LifecycleHelper.activityStarted(this);

    if (playlist == null) {
      playlist = Podcast14496_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (extraIndex != -1) {
            showTrack(extraIndex);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The START action is bound with the same PLAYER_TYPE extra the play intents send.
      Intent intent = new Intent("com.ixritia.maha.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent cacheIntent = new Intent("com.ixritia.maha.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Listens for playback state, now-playing text, position, track changes and errors from the
      // audio service.
      IntentFilter filter = new IntentFilter("com.ixritia.maha.broadcast.STATE_CHANGED");
      filter.addAction("com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixritia.maha.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixritia.maha.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixritia.maha.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast14496_Episode_AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (fileDownloaderReceiver == null) {
      // Download progress, completion, cancellation and error broadcasts from the file downloader.
      IntentFilter filter = new IntentFilter("com.ixritia.maha.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixritia.maha.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixritia.maha.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixritia.maha.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new Podcast14496_Episode_FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      // Cache events: downloads, status changes, loads, deletions, cancellations, errors and items
      // already cached.
      IntentFilter filter = new IntentFilter("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.DELETED");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.ERROR");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.LOADED");
      filter.addAction("com.ixritia.maha.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new Podcast14496_Episode_AudioCacheServiceReceiver(this);
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filter);
      }
    }
    // While audioService is null this returns without changing anything.
    updateProgress();
  }

  /**
   * Undoes what onStart set up. The cache is saved to its data file, through the bound service or
   * by an intent otherwise. Both services are unbound and their fields cleared, and the three
   * receivers are unregistered. statusText and seekBar are cleared so they are looked up again
   * next time.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (audioCache != null) {
      audioCache.saveCache("Podcast14496_cache.dat");
    } else {
      Intent intent = new Intent("com.ixritia.maha.AudioCache.action.SAVE_CACHE", null,
          getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.ixritia.maha.extra.FILENAME", "Podcast14496_cache.dat");
      startService(intent);
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCache = null;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    statusText = null;
    seekBar = null;

    LifecycleHelper.activityStopped(this);
  }

  /**
   * updateProgress posts it on the seek bar every second while the service plays this track.
   */
  Runnable progressUpdater = new ProgressUpdateRunnable(this);

  /**
   * The bar is visible only while progress is below max, e.g. 40 of 100 shows it, and 100 of 100
   * or 0 of 0 hides it.
   */
  void setDownloadProgress(int progress, int max) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility((progress < max) ? View.VISIBLE
          : View.GONE);
    }
  }

  void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Maps a player state to the UI. Playing refreshes progress, starts the ticker and shows the
   * cache status or PLAYING. Paused stops the ticker. Stopped resets progress and shows the cache
   * status or a blank line. Preparing shows buffering only for a remote item with no cached copy.
   */
  void setPlayerState(PlayerState state) {
    updatePlayPauseButtons(state == PlayerState.Playing);

    if (state == PlayerState.Playing) {
      updateProgress();
      showProgressTimer();
      setStatusState(resolveState(getCurrentUri(), CacheStatus.PLAYING));
    } else if (state == PlayerState.Paused) {
      pauseUi();
      setStatusState(CacheStatus.PAUSED);
    } else if (state == PlayerState.Stopped) {
      resetProgress();
      showProgressTimer();
      setStatusState(resolveState(getCurrentUri(), CacheStatus.STOPPED));
    } else if (state == PlayerState.Preparing) {
      showProgressTimer();
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          if (item.isRemote() && (audioCache == null ||
                            !audioCache.isCached(item.getUri()))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }
}
