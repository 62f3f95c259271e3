package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache entry statuses and rebroadcasts some as AudioCache
 * events. URIs not in the cache are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.ixritia.maha.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			// download in progress
			String fromFile = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			if(fromFile != null && fromFile.length() > 0 &&
					service.cache.contains(fromFile))
			{
				String toFile = intent.getStringExtra("com.ixritia.maha.extra.TO_PATH");
				// cancelDownload sends CANCEL only for entries in this DOWNLOADING status.
				service.cache.setStatus(fromFile, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromFile, toFile);
			}
		}
		
		if ("com.ixritia.maha.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromFile = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");

			if(fromFile != null && fromFile.length() > 0 &&
					service.cache.contains(fromFile))
			{
				String toFile = intent.getStringExtra("com.ixritia.maha.extra.TO_PATH");

				// The entry is updated before the rebroadcast, so receivers of DOWNLOADED see it
				// as downloaded.
				service.cache.setDownloaded(fromFile, true);
				service.cache.setStatus(fromFile, CacheStatus.DOWNLOADED);

				boolean autoPlay = intent.getBooleanExtra("com.ixritia.maha.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromFile, toFile, autoPlay);
			}
		}
		else if ("com.ixritia.maha.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromFile = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			
			if(fromFile != null && fromFile.length() > 0 &&
					service.cache.contains(fromFile))
			{
				// A cancelled download only changes the entry status; no AudioCache broadcast is
				// sent.
				service.cache.setStatus(fromFile, CacheStatus.CANCELLED);
			}
		}
		else if ("com.ixritia.maha.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromFile = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			if(fromFile != null && fromFile.length() > 0 && 
					service.cache.contains(fromFile))
			{
				service.cache.setStatus(fromFile, CacheStatus.ERROR);
				String error = intent.getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE");
				if(error != null && error.length() > 0)
					service.broadcastErrorMessage(fromFile, error);
				else
					service.broadcastError();
			}
		}
	}
}
