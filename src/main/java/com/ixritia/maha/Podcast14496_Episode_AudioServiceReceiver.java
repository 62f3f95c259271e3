/*
 * Follows audio service broadcasts on the episode screen. A state change updates or resets the
 * play controls, and a position change moves the seek bar and time and stores the resume point in
 * the cache. A track change shows the new track, and an error sets the ERROR status when the
 * service is set. NOW_PLAYING_TEXT_CHANGED and any other action are ignored.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors player broadcasts onto the episode screen. A state change from another player type, with
 * no playlist, or for a different track resets the UI to stopped instead of applying the state.
 */
public class Podcast14496_Episode_AudioServiceReceiver extends BroadcastReceiver {
  final Podcast14496_Episode episode;

  public Podcast14496_Episode_AudioServiceReceiver(Podcast14496_Episode podcast14496_Episode) {
    this.episode = podcast14496_Episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    AudioItem currentItem;
    String file;
    if ("com.ixritia.maha.broadcast.STATE_CHANGED".equals(action)) {
      String state = intent.getStringExtra("com.ixritia.maha.extra.STATE");
      // A missing PLAYER_TYPE reads as 0, which is not type 2 and so resets the screen.
      int type = intent.getIntExtra("com.ixritia.maha.extra.PLAYER_TYPE", 0);
      currentItem = intent.getParcelableExtra("com.ixritia.maha.extra.CURRENT_ITEM");
      if (type != 2 || this.episode.playlist == null || currentItem == null) {
        this.episode.resetProgress();
        this.episode.updatePlayPauseButtons(false);
        this.episode.showProgressTimer();
      } else if (this.episode.playlist.getCurrentIndex() != this.episode.trackIndex
          || !AudioItem.isSameItem(currentItem, this.episode.playlist.getCurrentItem())) {
        this.episode.resetProgress();
        this.episode.updatePlayPauseButtons(false);
        this.episode.showProgressTimer();
      } else {
        // STATE must be a PlayerState constant name, otherwise valueOf throws.
        this.episode.setPlayerState(PlayerState.valueOf(state));
        if (PlayerState.valueOf(state) == PlayerState.Playing) {
          this.episode.updateGotoCurrentMenu();
        }
      }
    } else if ("com.ixritia.maha.broadcast.POSITION_CHANGED".equals(action)) {
      file = intent.getStringExtra("com.ixritia.maha.extra.FILE");
      // isCurrentTrack decides whether FILE is the shown track; a position for any other track is
      // ignored entirely, including the cache write.
      if (this.episode.isCurrentTrack(file)) {
        int position = intent.getIntExtra("com.ixritia.maha.extra.SEEK_POSITION", 0);
        // The seek bar is checked through getSeekBar but updated through the field, and the time
        // text is set only when a seek bar exists.
        if (this.episode.getSeekBar() != null) {
          this.episode.seekBar.setProgress(position);
          this.episode.setCurrentTimeText(TimeFormatter.format(position));
        }
        if (this.episode.audioCache != null) {
          // Each position update is also stored in the cache as the track's resume point.
          this.episode.audioCache.setProgress(file, position);
        }
      }
    } else if (!"com.ixritia.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      if ("com.ixritia.maha.broadcast.TRACK_CHANGED".equals(action)) {
        // -1 when the broadcast carries no TRACK_INDEX.
        int newTrack = intent.getIntExtra("com.ixritia.maha.extra.TRACK_INDEX", -1);
        // A repeat of the current index does nothing; a missing extra gives -1, which is passed to
        // showTrack unless trackIndex is also -1.
        if (newTrack != this.episode.trackIndex) {
          this.episode.showTrack(newTrack);
        }
      } else if ("com.ixritia.maha.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
        // The error is shown as a cache status, and only while audioService is set; no message
        // from the broadcast is read.
        this.episode.setStatusState(CacheStatus.ERROR);
      }
    }
  }
}
