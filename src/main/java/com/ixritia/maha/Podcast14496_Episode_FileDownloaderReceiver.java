/*
 * Turns FileDownloader broadcasts into status text, the progress bar and the download menus on the
 * episode screen, matching FROM_URI against the shown track. Progress messages show the byte count
 * with or without a known total. Cancellations and errors set the status and hide the progress
 * bar. Each handled branch ends by refreshing the download menus.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows download progress, cancellation and errors, but only for the shown track.
 */
public class Podcast14496_Episode_FileDownloaderReceiver extends BroadcastReceiver {
  final Podcast14496_Episode episode;

  public Podcast14496_Episode_FileDownloaderReceiver(Podcast14496_Episode podcast14496_Episode) {
    this.episode = podcast14496_Episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String fromUri;
    if ("com.ixritia.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        // Both sizes default to 0 when absent, so a zero or negative total takes the bytes-only
        // branch.
        long progressBytes = intent.getLongExtra("com.ixritia.maha.extra.PROGRESS_BYTES", 0);
        long totalBytes = intent.getLongExtra("com.ixritia.maha.extra.TOTAL_BYTES", 0);
        // When the total size is unknown, only the byte count is shown and the progress bar is
        // left as it is.
        if (totalBytes > 0) {
          // E.g. 1048576 of 4194304 bytes are formatted into downloading_x_of_y_bytesize by
          // formatBytes, and setDownloadProgress gets both values after toProgressValue.
          this.episode.setStatusMessage(FormatUtils.formatBytes(context, progressBytes, totalBytes,
              context.getString(R.string.downloading_x_of_y_bytesize)));
          // Progress and max go through the same conversion, so the bar hides once the downloaded
          // bytes reach the total.
          this.episode.setDownloadProgress(FormatUtils.toProgressValue(progressBytes),
              FormatUtils.toProgressValue(totalBytes));
        } else {
          this.episode.setStatusMessage(FormatUtils.formatBytes(context, progressBytes,
              context.getString(R.string.downloading_x_bytesize)));
        }
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        this.episode.setStatusState(CacheStatus.CANCELLED);
        this.episode.hideDownloadProgress();
        this.episode.updateDownloadMenus();
      }
    } else if ("com.ixritia.maha.FileDownloader.broadcast.ERROR".equals(action)) {
      fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
        String message = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
        // An absent or empty message falls back to the generic ERROR state; otherwise the message
        // fills error_message.
        if (message == null || message.length() <= 0) {
          this.episode.setStatusState(CacheStatus.ERROR);
        } else {
          this.episode.setStatusMessage(context.getString(R.string.error_message, message));
        }
        // The progress bar is hidden here as well as in the cancel branch, so a failed download
        // leaves no bar behind.
        this.episode.hideDownloadProgress();
        this.episode.updateDownloadMenus();
      }
    }
  }
}
