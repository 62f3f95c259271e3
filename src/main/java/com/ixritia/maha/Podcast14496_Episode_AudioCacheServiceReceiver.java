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
  final Podcast14496_Episode episode;

  public Podcast14496_Episode_AudioCacheServiceReceiver(Podcast14496_Episode podcast14496_Episode) {
    this.episode = podcast14496_Episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String name = intent.getAction();
    String fromUri;
    // LOADED is matched on the cache file name saved in onStop, not on a URI.
    if ("com.ixritia.maha.AudioCache.broadcast.LOADED".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
      if (fromUri != null && fromUri.equals("Podcast14496_cache.dat")) {
          this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DOWNLOADING".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED".equals(name)
        || "com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.hideDownloadProgress();
        this.episode.updateDownloadMenus();
        // With AUTOPLAY, the finished download starts playback of the shown track at once, without
        // a SEEK_TO.
        if (intent.getBooleanExtra("com.ixritia.maha.extra.AUTOPLAY", false)) {
          Intent intent1 = new Intent("com.ixritia.maha.audio.action.PLAY", null,
              this.episode.getApplicationContext(), AudioService.class);
          this.episode.setStatusState(CacheStatus.PLAYING);
          this.episode.updateCacheStatus(fromUri, CacheStatus.PLAYING);
          intent1.putExtra("com.ixritia.maha.extra.TRACK_INDEX", this.episode.trackIndex);
          intent1.putExtra("com.ixritia.maha.extra.PLAYER_TYPE", 2);
          this.episode.startAudioService(intent1);
        } else {
          this.episode.setStatusState(CacheStatus.DOWNLOADED);
          this.episode.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
        }
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.DELETED".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.setStatusMessage(context.getString(R.string.status_deleted));
        if (this.episode.handler != null) {
          // The "deleted" message is reset after 4.5 seconds.
          this.episode.handler.postDelayed(new DeletedStatusResetRunnable(this), 4500);
        }
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.CANCELLED".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.setStatusState(CacheStatus.CANCELLED);
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.ERROR".equals(name)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        String message = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
        if (message == null || message.length() <= 0) {
          this.episode.setStatusState(CacheStatus.ERROR);
        } else {
          this.episode.setStatusMessage(context.getString(R.string.error_message, new Object[]{message}));
        }
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE".equals(name)) {
      String fromUri2 = intent.getStringExtra("com.ixritia.maha.extra.FILE");
      if (fromUri2 != null && fromUri2.length() > 0 && fromUri2.equals(this.episode.getCurrentUri())) {
        String status = intent.getStringExtra("com.ixritia.maha.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a CacheStatus constant.
          CacheStatus cacheStatus = CacheStatus.valueOf(status);
          this.episode.setStatusState(cacheStatus);
          this.episode.updateDownloadMenus();
        }
      }
    }
  }
}
