/*
 * Drives the episode screen's cache status, download progress and download menus from audio cache
 * broadcasts, with each branch matching the broadcast against the track currently shown, as
 * returned by getCurrentUri. A finished or already cached download either starts playback through
 * startAudioService and marks the status PLAYING, or marks it DOWNLOADED. A deletion shows a
 * status message and a toast and schedules a reset. Cancellations, errors and status changes set
 * the status and refresh the menus. All state lives on the episode activity, which the receiver
 * reads and changes through its fields and methods.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Updates the episode screen from cache service broadcasts. Every branch except LOADED acts only
 * when the broadcast's URI matches the shown track.
 */
public class Podcast14496_Episode_AudioCacheServiceReceiver extends BroadcastReceiver {
  /**
   * The episode screen that every branch reads and updates.
   */
  final Podcast14496_Episode episode;

  public Podcast14496_Episode_AudioCacheServiceReceiver(Podcast14496_Episode podcast14496_Episode) {
    this.episode = podcast14496_Episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String fromUri;
    // LOADED is matched on the cache file name saved in onStop, not on a URI.
    if ("com.ixritia.maha.AudioCache.broadcast.LOADED".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
      if (fromUri != null && fromUri.equals("Podcast14496_cache.dat")) {
          this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      // The start of a download only refreshes the menus; the progress bar is not touched here.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
        || "com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.hideDownloadProgress();
        this.episode.updateDownloadMenus();
        // With AUTOPLAY, the finished download starts playback of the shown track at once, without
        // a SEEK_TO.
        if (intent.getBooleanExtra("com.ixritia.maha.extra.AUTOPLAY", false)) {
          Intent playIntent = new Intent("com.ixritia.maha.audio.action.PLAY", null,
              this.episode.getApplicationContext(), AudioService.class);
          // The status is set on screen and recorded for the URI through updateCacheStatus before
          // the PLAY intent is sent; the intent names the shown track by trackIndex, with player
          // type 2.
          this.episode.setStatusState(CacheStatus.PLAYING);
          this.episode.updateCacheStatus(fromUri, CacheStatus.PLAYING);
          playIntent.putExtra("com.ixritia.maha.extra.TRACK_INDEX", this.episode.trackIndex);
          playIntent.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
          this.episode.startAudioService(playIntent);
        } else {
          // Without AUTOPLAY the track is only marked DOWNLOADED, both on screen and for the URI.
          this.episode.setStatusState(CacheStatus.DOWNLOADED);
          this.episode.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
        }
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DELETED".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.setStatusMessage(context.getString(R.string.status_deleted));
        // With no handler, no reset is scheduled and the deleted message stays until another
        // status is set.
        if (this.episode.handler != null) {
          // The "deleted" message is reset after 4.5 seconds.
          this.episode.handler.postDelayed(new DeletedStatusResetRunnable(this), 4500);
        }
        Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.setStatusState(CacheStatus.CANCELLED);
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.ERROR".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        String message = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
        // An absent or empty message shows the generic ERROR state; otherwise the message fills
        // the error_message string's placeholder.
        if (message == null || message.length() <= 0) {
          this.episode.setStatusState(CacheStatus.ERROR);
        } else {
          this.episode.setStatusMessage(context.getString(R.string.error_message, message));
        }
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      String file = intent.getStringExtra("com.ixritia.maha.extra.FILE");
      // STATUS_CHANGE names the track in FILE rather than FROM_URI, and the value is compared with
      // the same current URI.
      if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentUri())) {
        String status = intent.getStringExtra("com.ixritia.maha.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a CacheStatus constant.
          CacheStatus cacheStatus = CacheStatus.valueOf(status);
          // The parsed status replaces the screen's state directly, with no extra check of the
          // URI.
          this.episode.setStatusState(cacheStatus);
          this.episode.updateDownloadMenus();
        }
      }
    }
  }
}
