/*
 * Keeps a map of cached audio downloads, keyed by source URI, and runs helper services that save
 * that map to a file, load it from a file, download audio into it and delete files from it.
 * Clients send action intents or bind and call the AudioCacheStore methods, which forward to the
 * current cache object or return fixed fallbacks once it is null. Helper results come back as
 * broadcasts to three inner receivers. These receivers update the shared saving, loading,
 * loadedFile and pendingFile fields and re-announce events as AudioCache broadcasts. Switching
 * files is ordered: the loaded file is saved first, and the pending file is loaded only after that
 * save reports any outcome.
 */
package com.ixritia.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegation, so a bound client can use the service in place of the
 * cache itself.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	CacheListener listener;
	/**
	 * Replaced by a new object when the loader reports LOADED, and set to null in onDestroy, which
	 * is why every forwarding method checks it for null.
	 */
	AudioCacheStore cache;

	/**
	 * A save is in flight while savingFile is non-empty; it is reset to empty whenever a save
	 * result for that name arrives.
	 */
	boolean saving;
	/**
	 * saveCache skips a request for the name already in here, and the saver receiver ignores
	 * results for any other name, so only the latest save is acted on.
	 */
	String savingFile;
	boolean loading;
	/**
	 * Used the same way as savingFile, for the loader's requests and results.
	 */
	String loadingFile;
	String loadedFile = ""; // latest successfully loaded file
	/**
	 * Set by switchCache and consumed by the saver receiver after a save succeeds, is cancelled or
	 * fails.
	 */
	String pendingFile = ""; // file to load once the current save has finished

	private final Handler handler = new Handler();

	public AudioCacheService()
	{
		super();
		// onCreate keeps this map unless it is null or the shared EMPTY instance.
		cache = new AudioCacheMap();
	}

	@Override
	// must implement this function to bind activity to service
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true; //allow rebinding
	}
	
	@Override
	public void onCreate()
	{
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		// The listener is attached here, so the constructor's map has none until onCreate runs.
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is created and registered only while its field is null; onDestroy clears
		// the fields so a later instance registers afresh.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixritia.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixritia.maha.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixritia.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixritia.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixritia.maha.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixritia.maha.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixritia.maha.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// Save state is reset only when the saver receiver is newly registered.
				this.saving = false;
				this.savingFile = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixritia.maha.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixritia.maha.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixritia.maha.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps'
	 * broadcasts from reaching these receivers; lower levels use the overload without it.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	// system calls this method when the service is no longer used and is being destroyed
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so that save's SAVED result never
		// reaches this instance and no pending load can start.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";			
		}

		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// savingFile was just cleared, so the duplicate check cannot skip this save; if nothing
		// was ever loaded, loadedFile is empty and saveCache does nothing.
		saveCache(loadedFile);
		
		// The map was already put into the saver's intent, so it can be detached and dropped right
		// after.
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	// system calls this method when the service is started, after it is created
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();

		// A null action or START only brings the service up; onCreate has already registered the
		// receivers.
		if (action == null || action.equals("com.ixritia.maha.AudioCache.action.START"))
		{
			; // nothing to do
		}
		else if (action.equals("com.ixritia.maha.AudioCache.action.SAVE_CACHE"))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, the same one
			// used for loading.
			if(pathname == null || pathname.length() == 0)
				pathname = "com.ixritia.maha_cache.dat";
			// Saves directly, without the pending-load sequence that switchCache sets up.
			saveCache(pathname);
		}
		else if (action.equals("com.ixritia.maha.AudioCache.action.LOAD_CACHE"))
		{
			String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
			if(pathname == null || pathname.length() == 0)
				pathname = "com.ixritia.maha_cache.dat";
			// Loads directly without saving the current map first; switchCache is the path that
			// saves before switching.
			loadCache(pathname);
		}
		else if(action.equals("com.ixritia.maha.AudioCache.action.SET_ITEM"))
		{
			;
		}
		else if (action.equals("com.ixritia.maha.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ixritia.maha.extra.OVERWRITE", false);
			final boolean play = intent.getBooleanExtra("com.ixritia.maha.extra.AUTOPLAY", false);
			// The returned success flag is not used on this path.
			downloadAudio(fromUri, overwrite, play);
		}
		else if (action.equals("com.ixritia.maha.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.ixritia.maha.extra.FROM_URI");
			deleteAudio(fromUri);

		}

		return START_NOT_STICKY; // service will not be recreated if killed due to low memory
	}
	
	@Override
	public final CacheItem getItem(String uri)
	{
		// The accessors below forward to cache when it exists; after onDestroy they return empty
		// items, empty strings, false, -1 or NONE, and the setters do nothing.
		return (cache != null ? cache.getItem(uri) : CacheItem.empty());
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getCacheDirectory() : "");
	}
	
	@Override
	public final void setListener(final CacheListener listener)
	{
		// Stored on the service only, not passed on to the underlying cache.
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String uri, final int progress)
	{
		if(cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgress(final String uri, final int progress, final CacheStatus status)
	{
		if(cache != null)
			cache.setProgress(uri, progress, status);
	}

	@Override
	public final void setStatus(final String uri, final CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(uri, status);
	}
	
	@Override
	public final void setFilePath(final String uri, final String filePath)
	{
		if(cache != null)
			cache.setFilePath(uri, filePath);
	}

	@Override
	public final void setDownloaded(final String uri, final boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public final boolean contains(final String uri)
	{
		return (cache != null ? cache.contains(uri) : false);
	}

	@Override
	public final boolean isCached(final String uri)
	{
		return ((cache != null ? cache.isCached(uri) : false));
	}

	@Override
	public final int getProgress(final String uri)
	{
		return (cache != null ? cache.getProgress(uri) : -1);
	}

	@Override
	public final CacheStatus getStatus(final String uri)
	{
		return (cache != null ? cache.getStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public final String getFilePath(final String uri)
	{
		return (cache != null ? cache.getFilePath(uri) : "");
	}
	
	@Override
	public final String getDisplayName(final String fromFile)
	{
		return (cache != null ? cache.getDisplayName(fromFile) : "");
	}
	
	@Override
	public final String generateFilePath(final String fromFile)
	{
		return (cache != null ? cache.generateFilePath(fromFile) : "");
	}
	
	/**
	 * Does nothing for a null or empty name, a null cache, or a name already being saved;
	 * otherwise it marks the save as in flight before starting AudioCacheSaver.
	 */
	final void saveCache(final String pathname)
	{
		if(pathname != null && pathname.length() > 0 &&
				cache != null)
		{
			if(!pathname.equals(savingFile))
			{
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// The cast assumes cache is an AudioCacheMap, as the constructor, onCreate and the
				// loader receiver all supply.
				intent.putExtra("com.ixritia.maha.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.ixritia.maha.extra.FILENAME", pathname);
				saving = true;
				savingFile = pathname;
				startService(intent);
			}
		}
	}
	
	/**
	 * Same guards as saveCache; the loaded map replaces cache only later, in the loader receiver.
	 */
	final void loadCache(final String pathname)
	{
		if(pathname != null && pathname.length() > 0 &&
				cache != null)
		{
			if(!pathname.equals(loadingFile))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixritia.maha.extra.FILENAME", pathname);
				loading = true;
				loadingFile = pathname;
				startService(intent);
				
				// If this load is the pending one, it is cleared so the saver receiver will not
				// start it a second time.
				if(pathname.equals(pendingFile))
					pendingFile = "";
			}
		}
	}

	/**
	 * Example: with loadedFile "a.dat", switchCache("b.dat") sets pendingFile to "b.dat" and saves
	 * "a.dat"; the saver's result then calls loadCache("b.dat"), and LOADED sets loadedFile to
	 * "b.dat". With nothing loaded, the in-memory map is not saved before loading, and the same
	 * name only clears pendingFile.
	 */
	public final void switchCache(final String pathname)
	{
		// cache is replaced when the loader broadcasts LOADED
		if(pathname != null && pathname.length() > 0)
		{
			if(loadedFile == null || loadedFile.length() == 0) // nothing currently loaded (except maybe in-memory)
				loadCache(pathname);
			else if(!pathname.equals(loadedFile))
			{
				pendingFile = pathname;
				saveCache(loadedFile);
			}
			else
				pendingFile = "";
		}
	}
	
	/**
	 * Only a DOWNLOADING entry sends a cancel; QUEUED and every other status, an unknown URI and a
	 * null cache do nothing.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheStatus status = cache.getStatus(fromUri);
			if(status == CacheStatus.QUEUED)
			{
				// queued downloads are not cancelled here
			}
			else if(status == CacheStatus.DOWNLOADING)
			{
				// The downloader's CANCELLED broadcast later sets the entry's status to CANCELLED
				// in FileDownloaderReceiver.
				Intent intent = new Intent("com.ixritia.maha.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);

				intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true if the entry is already cached with an existing file or if a download was
	 * started; it returns false for a null cache, an empty URI or no connection.
	 */
	public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoPlay)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			if(!overwrite && cache.isCached(fromUri))
			{
				String filePath = cache.getFilePath(fromUri);
				// A cached entry whose file is gone falls through and is downloaded again.
				if(new File(filePath).exists())
				{
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromUri);
					intent.putExtra("com.ixritia.maha.extra.TO_PATH", filePath);
					intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}

			// download only when connected
			if(NetworkUtils.isConnected())
			{
				// The entry starts as QUEUED; FileDownloaderReceiver later moves it to
				// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				// A fresh path is generated and stored for every download, replacing any earlier
				// path for this URI; TO_PATH reads that stored value back.
				String filePath = cache.generateFilePath(fromUri);
				cache.setFilePath(fromUri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixritia.maha.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.ixritia.maha.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.ixritia.maha.extra.OVERWRITE", false);
				ArrayList<String> invalidTypes = new ArrayList<String>();
				invalidTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixritia.maha.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false, changing nothing, for a null cache, an empty URI, no connection, or a URI
	 * that is not cached.
	 */
	public final boolean deleteAudio(final String fromUri)
	{
		if(cache == null ||
				fromUri == null || fromUri.length() <= 0 ||
				!NetworkUtils.isConnected() ||
				!cache.isCached(fromUri))
		{
			return false;
		}
		
		final String filePath = cache.getFilePath(fromUri);
		if(filePath != null && filePath.length() > 0)
		{
			if(new File(filePath).exists()) 
			{
				// The file is deleted in the background; FileDeleteCallback receives the URI and
				// path to handle the result.
				new FileDeleteTask(new FileDeleteCallback(this, fromUri, filePath)).execute(new String[]{filePath});
			}
			else
			{
				// cache entry exists, but not the actual file
				cache.setDownloaded(fromUri, false);
				// The entry stays but is marked not downloaded, so a later downloadAudio fetches
				// the file again.
				cache.setStatus(fromUri, CacheStatus.READY);
			}
		}
		// Also true when the stored path is empty, even though nothing was done.
		return true;
	}
	
	/**
	 * Each broadcast method re-announces a result as an AudioCache broadcast with
	 * CATEGORY_DEFAULT, carrying the file or URI in extras.
	 */
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * The FILE extra is empty because save and load errors, and download errors without a message,
	 * name no single file here.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromFile, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixritia.maha.extra.FILE", fromFile);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String fromFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FILE", fromFile);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fromFile, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so receivers must map the name back to a CacheStatus.
		intent.putExtra("com.ixritia.maha.extra.STATUS", status.name());
		intent.putExtra("com.ixritia.maha.extra.FILE", fromFile);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromFile, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromFile);
		intent.putExtra("com.ixritia.maha.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromFile, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromFile);
		intent.putExtra("com.ixritia.maha.extra.TO_PATH", toPath);
		intent.putExtra("com.ixritia.maha.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromFile, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixritia.maha.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixritia.maha.extra.FROM_URI", fromFile);
		intent.putExtra("com.ixritia.maha.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Each outcome is acted on only if its FILENAME matches savingFile, so stale results from an
	 * earlier save are dropped.
	 */
	static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		AudioCacheSaverReceiver(AudioCacheService service)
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
				
					// The saving state is cleared before the pending load starts, so a follow-up
					// save is not blocked.
					service.saving = false;
					service.savingFile = "";
					if(service.pendingFile != null && service.pendingFile.length() > 0)
					{
						// loadCache clears pendingFile when it starts; the next line also clears
						// it when loadCache skips a file that is already loading.
						service.loadCache(service.pendingFile);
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
					// A cancelled save still starts the pending load, so a switch is not left
					// waiting.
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
					// A failed save also starts the pending load, so the switch goes ahead without
					// the old file being saved.
					if(service.pendingFile != null && service.pendingFile.length() > 0)
					{
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Results are matched against loadingFile; only LOADED changes cache and loadedFile.
	 */
	static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		AudioCacheLoaderReceiver(AudioCacheService service)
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
				
					// The cast assumes the loader sent an AudioCacheMap under AUDIO_CACHE.
					service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.ixritia.maha.extra.AUDIO_CACHE"));

					if(pathname.equals(service.pendingFile) )
						service.pendingFile = "";

					// The listener is attached to the new map before LOADED is announced.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(pathname);
					service.loading = false;
					service.loadingFile = "";
				}
			}
			else if ("com.ixritia.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String pathname = intent.getStringExtra("com.ixritia.maha.extra.FILENAME");
				// A cancelled or failed load leaves the previous cache and loadedFile in place.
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

	/**
	 * Each branch acts only for a non-empty URI that the current cache contains, so results for
	 * URIs missing from a newly loaded map are ignored.
	 */
	static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		FileDownloaderReceiver(AudioCacheService service)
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

					// The entry is marked downloaded before its status changes, so DOWNLOADED
					// always goes with a downloaded entry.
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
					// A cancelled download updates only the status; no AudioCache broadcast is
					// sent for it.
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
					// The error is forwarded with its message when the downloader sent a non-empty
					// one; otherwise the generic error broadcast is sent.
					if(error != null && error.length() > 0)
						service.broadcastErrorMessage(fromFile, error);
					else
						service.broadcastError();
				}
			}
		}
	}
}
