/*
 * ServiceConnection that sets the audio service's audioCache field when the cache service binds,
 * and clears it on disconnect.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to the cache service, where it looks up the cached files of remote
 * tracks and keeps their progress.
 */
final class PlayerCacheConnection implements ServiceConnection {
    final AudioService audioService;

    PlayerCacheConnection(AudioService audioService) {
        this.audioService = audioService;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a LocalBinder holding the cache service; otherwise one of the casts
        // throws ClassCastException.
        audioService.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // After a disconnect the field is null, so code that reads audioCache must check it.
        audioService.audioCache = null;
    }
}
