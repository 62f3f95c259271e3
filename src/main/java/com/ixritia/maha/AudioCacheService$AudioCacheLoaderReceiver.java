package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results only when FILENAME equals loadingFile; results of superseded
 * loads are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.ixritia.maha.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.loadingFile))
			{
				service.loadedFile = pathname;
				
				// The whole in-memory map is replaced. Entries not saved before this point are
				// gone, which is why switchCache saves first.
				service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.ixritia.maha.extra.AUDIO_CACHE"));

				if(pathname.equals(service.pendingFile) )
					service.pendingFile = "";

				// The loaded map needs its own listener; the one set in onCreate belonged to the
				// previous map.
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(pathname);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.ixritia.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.loadingFile))
			{
				service.broadcastCancelled(pathname);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.ixritia.maha.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
