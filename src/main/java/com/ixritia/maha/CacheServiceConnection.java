/*
 * Connects Radio120874 to its AudioCacheService. On connect it stores the service, marks it bound
 * and switches it to the Radio120874_cache.dat cache file. On disconnect it clears the flag and
 * tells the activity.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Radio120874 radio;

    CacheServiceConnection(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to LocalBinder, so any other binder type throws ClassCastException
        // here.
        radio.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.switchCache("Radio120874_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.cacheServiceBound = false;
        radio.onCacheServiceDisconnected();
    }
}
