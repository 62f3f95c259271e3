package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results only for savingFile. Saved, cancelled and error all end the save
 * and start any pending load, so a failed save never blocks a switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.ixritia.maha.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.savingFile))
			{
				service.broadcastSaved(pathname);
				
				service.saving = false;
				service.savingFile = "";
				if(service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					// If loadCache skipped because the path was already loading, this still drops
					// the pending request.
					service.pendingFile = "";
				}
			}
		}
		else if ("com.ixritia.maha.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.savingFile))
			{
				service.broadcastCancelled(pathname);
				service.saving = false;
				service.savingFile = "";
				if(service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.ixritia.maha.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname != null && pathname.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if(service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
