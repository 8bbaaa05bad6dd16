/*
 * Keeps a table of cached audio items in memory and exposes it through the AudioCacheStore
 * methods, reached either by binding or by intents handled in onStartCommand. File work is handed
 * to other services started by intent: FileDownloader fetches items, AudioCacheSaver writes the
 * table and AudioCacheLoader reads it back. Their results come back as broadcasts to three
 * receivers registered in onCreate. Those receivers update the table and the loading or saving
 * state, then rebroadcast AudioCache events to the app. Switching tables takes two steps: the
 * current table is saved first, and the saver receiver then loads the file parked in pendingFile.
 */
package com.quarirex.warch;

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
 * Acts as an AudioCacheStore by delegating to the map it holds, so callers use one interface
 * whether or not a table has been loaded.
 */
public class AudioCacheService extends Service implements AudioCacheStore 
{
	/**
	 * The live table. It is replaced as a whole when a load finishes and set to null in onDestroy,
	 * which is why every delegate checks it.
	 */
	AudioCacheStore cache;
	/**
	 * Each flag is true from the moment a load or save service is started until its receiver sees
	 * the matching result broadcast.
	 */
	boolean loading, saving;
	/**
	 * Names the file the running load or save is using. The receivers match result broadcasts
	 * against it, and loadCache and saveCache ignore a repeat request for the same name.
	 */
	String loadingFile, savingFile;
	/**
	 * Names the file the current table was loaded from. It is empty until the first successful
	 * load, which makes switchCache load directly instead of saving first.
	 */
	String loadedFile = "";
	/**
	 * Names the file to load once the current save ends, as set by switchCache; empty means
	 * nothing is waiting.
	 */
	String pendingFile = "";
	CacheListener callback;
	
	private final Handler handler = new Handler();
	
	/**
	 * Starts with an empty table so delegate calls work before any file is loaded.
	 */
	public AudioCacheService()
	{
		super();
		cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		// Replaces a missing table, or the static AudioCacheMap.EMPTY instance, with a fresh map
		// before attaching the listener, so the listener is never set on EMPTY.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap();
		this.cache.setListener(new ServiceCacheListener(this));
		// Gives NetworkChecker the application context before download and deleteCache query it.
		NetworkChecker.setContext(this.getApplicationContext());
		
		// Each receiver is registered only while its field is null, and onDestroy nulls the fields
		// again.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quarirex.warch.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quarirex.warch.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (null != downloaderReceiver)
	        {
	            registerPrivateReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quarirex.warch.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quarirex.warch.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quarirex.warch.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (null != saverReceiver)
	        {
	            registerPrivateReceiver(saverReceiver, filter);
	            // A newly registered saver receiver starts with the saving state cleared; the
	            // loader branch below does the same for loading.
	            this.saving = false;
	    		this.savingFile = "";
	        }
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quarirex.warch.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quarirex.warch.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quarirex.warch.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (null != loaderReceiver)
	        {
	            registerPrivateReceiver(loaderReceiver, filter);
	            this.loading = false;
	    		this.loadingFile = "";
	        }
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters each receiver and clears its field so a later onCreate can register a new
		// one; the saving and loading state is reset along with them.
		if (null != downloaderReceiver)
	    {
	            this.unregisterReceiver(downloaderReceiver);
	            downloaderReceiver = null;
	    }
		
		if (null != saverReceiver)
	    {
	            this.unregisterReceiver(saverReceiver);
	            saverReceiver = null;
	            this.saving = false;
	    		this.savingFile = "";
	    }
		
		if (null != loaderReceiver)
	    {
	            this.unregisterReceiver(loaderReceiver);
	            loaderReceiver = null;
	            this.loading = false;
	    		this.loadingFile = "";
	    }
		
		// Writes the table back to the file it came from. saveCache does nothing when loadedFile
		// is empty or the cache is null, and it hands the map to AudioCacheSaver before the cache
		// is cleared below.
		saveCache(this.loadedFile);
		
		if (this.cache != null)
			this.cache.setListener(null);
		// From here on the delegate methods return their defaults: empty strings, false,
		// ItemStatus.NONE or CacheItem.empty().
		this.cache = null;
	}
	
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), where it stops broadcasts from
		// other apps reaching these receivers; older releases use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Returning START_NOT_STICKY below means the system does not restart the service with a
		// null intent after killing it. Each intent must carry an action, and actions not checked
		// here are ignored.
		String action = intent.getAction();
		
		if (action.equals("com.quarirex.warch.AudioCache.action.START"))
		{
			// nothing to do besides keeping the service started
		}
		else if (action.equals("com.quarirex.warch.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
			if (null == filename || filename.length() == 0)
			{
				// A missing or empty FILENAME extra falls back to the default table file, and
				// LOAD_CACHE below uses the same default.
				filename = "com.quarirex.warch_cache.dat";
			}
			
			saveCache(filename);
		}
		else if (action.equals("com.quarirex.warch.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
			if (null == filename || filename.length() == 0)
			{
				filename = "com.quarirex.warch_cache.dat";
			}
			
			loadCache(filename);
		}
		else if (action.equals("com.quarirex.warch.AudioCache.action.SET_ITEM"))
		{
			String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
			// SET_ITEM needs a non-empty FROM_URI. TO_PATH and STATUS are each optional and
			// applied independently, path first.
			if (null != fromURI && fromURI.length() > 0)
			{
				String toPath = intent.getStringExtra("com.quarirex.warch.extra.TO_PATH");
				if (null != toPath)
					setFilePath(fromURI, toPath);
				// STATUS is an ItemStatus name, as STATUS_CHANGE sends it.
				String status = intent.getStringExtra("com.quarirex.warch.extra.STATUS");
				// valueOf throws IllegalArgumentException when the string is not an exact constant
				// name.
				if (null != status)
					setStatus(fromURI, ItemStatus.valueOf(status));
			}
		}
		else if (action.equals("com.quarirex.warch.AudioCache.action.DOWNLOAD"))
		{
			String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
			// Both flags default to false. A null or empty FROM_URI makes download return false
			// with no effect.
			boolean overwrite = intent.getBooleanExtra("com.quarirex.warch.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quarirex.warch.extra.AUTOPLAY", false);
			download(fromURI, overwrite, autoplay);
		}
		else if (action.equals("com.quarirex.warch.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
			// The boolean result is dropped here, so a refused delete sends no reply to the
			// caller.
			deleteCache(fromURI);
		}
		
		return START_NOT_STICKY;
	}
	
	private void saveCache(String filename)
	{
		// Requires a name and a table. A save already running for the same filename makes this a
		// no-op, while a save to another name is started anyway and takes over savingFile.
		if (filename != null && filename.length() > 0 && cache != null)
		{
			if (filename.equals(this.savingFile))
				return;
			
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map travels as a Parcelable extra, so the table must be an AudioCacheMap for
			// this cast.
			intent.putExtra("com.quarirex.warch.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.quarirex.warch.extra.FILENAME", filename);
			this.saving = true;
			this.savingFile = filename;
			this.startService(intent);
		}
	}
	final void loadCache(String filename)
	{
		// Starts AudioCacheLoader for filename unless a load of that same file is already running.
		// The result arrives at AudioCacheLoaderReceiver, which swaps in the new table.
		if (filename != null && filename.length() > 0 && cache != null)
		{
			if (filename.equals(this.loadingFile))
				return;
			
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quarirex.warch.extra.FILENAME", filename);
			this.loading = true;
			this.loadingFile = filename;
			this.startService(intent);
			
			// Clearing pendingFile when it names this file stops a later saver result from
			// starting the same load again.
			if (filename.equals(this.pendingFile))
				this.pendingFile = "";
		}
	}
	public final void switchCache(String filename)
	{
		// Example: with loadedFile "a.dat", switchCache("b.dat") sets pendingFile to "b.dat" and
		// saves "a.dat". When the saver reports SAVED, CANCELLED or ERROR for "a.dat", the saver
		// receiver calls loadCache("b.dat"). Asking for the file already loaded only drops any
		// pending switch. With nothing loaded yet, the file is loaded straight away.
		if (filename != null && filename.length() > 0)
		{
			if (this.loadedFile != null && this.loadedFile.length() != 0)
			{
				if (!filename.equals(this.loadedFile))
				{
					// save the current table first; the saver receiver then loads the pending one
					this.pendingFile = filename;
					saveCache(this.loadedFile);
				}
				else
				{
					this.pendingFile = "";
				}
			}
			else
			{
				loadCache(filename);
			}
		}
	}

/////////////////////////////////////////////CacheStore impl
	@Override
	public final String getCacheDirPath()
	{
		// Every CacheStore method below forwards to the table and returns a neutral value instead
		// while the table is null.
		return this.cache != null ? this.cache.getCacheDirPath() : "";
	}
	@Override
	public final void setListener(CacheListener listener)
	{
		// The listener is only stored here; the table's own listener is the one set in onCreate or
		// by the loader receiver.
		this.callback = listener;
	
	}
	@Override
	public final void setStatus(String uri, ItemStatus newStatus)
	{
		// Writes are dropped silently while no table exists.
		if (this.cache != null)
		{
			this.cache.setStatus(uri, newStatus);
		}
	}
	@Override
	public final void setSize(String uri, int fileSize)
	{
		if (this.cache != null)
		{
			this.cache.setSize(uri, fileSize);
		}
	}
	@Override
	public final void setSizeAndStatus(String uri, int fileSize, ItemStatus newStatus)
	{
		if (this.cache != null)
		{
			this.cache.setSizeAndStatus(uri, fileSize, newStatus);
		}
	}
	@Override
	public final void setCompleted(String uri, boolean completed)
	{
		if (this.cache != null)
		{
			this.cache.setCompleted(uri, completed);
		}
	}
	@Override
	public final void setFilePath(String uri, String path)
	{
		if (this.cache != null)
		{
			this.cache.setFilePath(uri, path);
		}
	}
	@Override
	public final CacheItem getItem(String uri)
	{
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}
	@Override
	public final boolean isCached(String uri)
	{
		return this.cache != null ? this.cache.isCached(uri) : false;
	}
	@Override
	public final boolean isTracked(String uri)
	{
		return this.cache != null ? this.cache.isTracked(uri) : false;
	}
	@Override
	public final ItemStatus getStatus(String uri)
	{
		return this.cache != null ? this.cache.getStatus(uri) : ItemStatus.NONE;
	}
	@Override
	public final String getFilePath(String uri)
	{
		return this.cache != null ? this.cache.getFilePath(uri) : "";
	}
	@Override
	public final String getFileName(String uri)
	{
		return this.cache != null ? this.cache.getFileName(uri) : "";
	}
	@Override
	public final String generatePath(String uri)
	{
		return this.cache != null ? this.cache.generatePath(uri) : "";
	}
	
	
/////////////////////////////////////////////Download methods
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		// Returns true when the item was found on disk or a download was started. It returns false
		// when there is no table, no uri or no network.
		if (this.cache == null)
			return false;
		if (uri == null || uri.length() == 0)
			return false;

		// A cached item whose file has since vanished falls through to a new download; overwrite
		// skips this check entirely.
		if (!overwrite && this.cache.isCached(uri))
		{
			// already cached: reuse the file if it is still on disk
			String filePath = this.cache.getFilePath(uri);
			File f = new File(filePath);
			
			if (f.exists())
			{
				// Marks the item READY and broadcasts where its file is, passing the autoplay flag
				// through.
				this.cache.setStatus(uri, ItemStatus.READY);
				
				Intent intent = new Intent();
				intent.setAction("com.quarirex.warch.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.quarirex.warch.extra.FROM_URI", uri);
				intent.putExtra("com.quarirex.warch.extra.TO_PATH", filePath);
				intent.putExtra("com.quarirex.warch.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(intent);
				
				return true;
			}
		}
		
		// Without network the item status is left untouched and false is returned.
		if (NetworkChecker.isAvailable())
		{
			// QUEUED holds until FileDownloader's DOWNLOADING broadcast moves the item on, and
			// cancelDownload does nothing to an item in this state.
			this.cache.setStatus(uri, ItemStatus.QUEUED);
			File dir = new File(this.cache.getCacheDirPath());
			// mkdirs creates any missing parent folders, and an existing directory is fine since
			// its result is ignored.
			dir.mkdirs();
			
			// A fresh path is generated and stored, and the downloader gets the value read back
			// from the table.
			String filePath = this.cache.generatePath(uri);
			this.cache.setFilePath(uri, filePath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.quarirex.warch.extra.FROM_URI", uri);
			intent.putExtra("com.quarirex.warch.extra.TO_PATH", this.cache.getFilePath(uri));
			intent.putExtra("com.quarirex.warch.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.quarirex.warch.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.quarirex.warch.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<String>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.quarirex.warch.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			this.startService(intent);
			
			return true;
		}
		
		return false;
	}

    
/////////////////////////////////////////////Delete methods
    public final void cancelDownload(String uri)
	{
		if (this.cache == null)
			return;
		if (uri == null || uri.length() == 0)
			return;
		
		// Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. QUEUED and every
		// other status return with nothing done.
		ItemStatus status = this.cache.getStatus(uri);
		if (status == ItemStatus.QUEUED)
			return;
		
		if (status == ItemStatus.DOWNLOADING)
		{
			// The cancel intent names both the action and the FileDownloader class, with FROM_URI
			// identifying which transfer to stop.
			Intent intent = new Intent("com.quarirex.warch.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.quarirex.warch.extra.FROM_URI", uri);
			this.startService(intent);
		}
	}
    public final boolean deleteCache(String uri)
	{
		if (this.cache == null)
			return false;
		if (uri == null || uri.length() == 0)
			return false;
		// Without network, deleteCache returns false like the other guards.
		if (!NetworkChecker.isAvailable())
			return false;
		
		// Only items marked cached can be deleted. A true result does not mean a file was removed:
		// with an empty stored path nothing is done at all.
		if (!this.cache.isCached(uri))
			return false;
		
		String filePath = this.cache.getFilePath(uri);
		if (filePath != null && filePath.length() > 0)
		{
			File f = new File(filePath);
			if (f.exists())
			{
				// Deletion runs in FileDeleteTask on the single path. DeleteCompleteListener is
				// given this service, the uri and the path.
				DeleteCompleteListener listener = new DeleteCompleteListener(this, uri, filePath);
				
				FileDeleteTask task = new FileDeleteTask(listener);
				task.execute(new String[] { filePath });
			}
			else
			{
				// With the file already gone, the entry is reset at once: it is no longer
				// completed and is marked READY.
				this.cache.setCompleted(uri, false);
				this.cache.setStatus(uri, ItemStatus.READY);
			}
		}
		
		return true;
	}
	
/////////////////////////////////////////////Broadcast methods
	final void broadcastError()
	{
		// Sends a generic error with no ERROR_MESSAGE extra; the receivers use it when a failure
		// arrives without a message.
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	final void broadcastErrorFor(String uri, String errorMessage)
	{
		// Uses the same ERROR action as broadcastError, adding the message and putting the item's
		// uri in FILE.
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.quarirex.warch.extra.FILE", uri);
		this.sendBroadcast(intent);
	}
	final void broadcastErrorFile(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FILE", filename);
		this.sendBroadcast(intent);
	}
	final void broadcastStatusChange(String fromURI, ItemStatus newStatus)
	{
		// The status travels as its enum name, the form that SET_ITEM parses back.
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.STATUS", newStatus.name());
		intent.putExtra("com.quarirex.warch.extra.FILE", fromURI); // fromURI
		this.sendBroadcast(intent);
	}
	final void broadcastDownloading(String fromURI, String toPath) 
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FROM_URI", fromURI);
		intent.putExtra("com.quarirex.warch.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) 
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FROM_URI", fromURI);
		intent.putExtra("com.quarirex.warch.extra.TO_PATH", toPath);
		intent.putExtra("com.quarirex.warch.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromURI, String toPath) 
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.quarirex.warch.extra.FROM_URI", fromURI);
		intent.putExtra("com.quarirex.warch.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) // saver notif
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) // saver & loader notif
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) // loader notif
	{
		Intent intent = new Intent();
		intent.setAction("com.quarirex.warch.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.warch.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	
//////////////////////////////////////////downloads receiver stuff
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Maps FileDownloader results onto item status and rebroadcasts them as AudioCache events.
	 * Each branch acts only when FROM_URI is non-empty and already tracked by the table.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
				
				if (null != fromURI && fromURI.length() > 0)
				{
					// is the item already being tracked ?
					if (this.service.cache.isTracked(fromURI))
					{
						String toPath = intent.getStringExtra("com.quarirex.warch.extra.TO_PATH");
						
						this.service.cache.setStatus(fromURI, ItemStatus.DOWNLOADING);
						this.service.broadcastDownloading(fromURI, toPath);
					}
				}
			}
			
			if ("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
				
				if (null != fromURI && fromURI.length() > 0)
				{
					// is the item already being tracked ?
					if (this.service.cache.isTracked(fromURI))
					{
						String toPath = intent.getStringExtra("com.quarirex.warch.extra.TO_PATH");
						
						// Marks the item completed and DOWNLOADED, then forwards the path and the
						// autoplay flag the downloader sent back.
						this.service.cache.setCompleted(fromURI, true);
						this.service.cache.setStatus(fromURI, ItemStatus.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("com.quarirex.warch.extra.AUTOPLAY", false);
						this.service.broadcastDownloaded(fromURI, toPath, autoplay);
					}
				}
			}
			else if ("com.quarirex.warch.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
				
				if (null != fromURI && fromURI.length() > 0)
				{
					// is the item already being tracked ?
					if (this.service.cache.isTracked(fromURI))
					{
						// A cancel changes only the status, and this branch sends no broadcast.
						this.service.cache.setStatus(fromURI, ItemStatus.CANCELLED);
					}
				}
			}
			else if ("com.quarirex.warch.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
				
				if (null != fromURI && fromURI.length() > 0)
				{
					// is the item already being tracked ?
					if (this.service.cache.isTracked(fromURI))
					{
						this.service.cache.setStatus(fromURI, ItemStatus.ERROR);
						
						String errorMessage = intent.getStringExtra("com.quarirex.warch.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE produces the item-specific error; otherwise
						// the generic one is sent.
						if (null != errorMessage && errorMessage.length() > 0)
						{
							this.service.broadcastErrorFor(fromURI, errorMessage);
						}
						else
						{
							this.service.broadcastError();
						}
					}
				}
			}
			
		}
		
	}
	
//////////////////////////////////////////save cache receiver stuff
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Handles AudioCacheSaver results only for the file in savingFile and drops results for any
	 * other name. SAVED, CANCELLED and ERROR each clear the saving state, then start any load that
	 * switchCache parked in pendingFile.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.quarirex.warch.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.savingFile))
				{
					this.service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					
					// The pending switch goes ahead whether or not the save worked. loadCache
					// already clears pendingFile because the names match, and the next line clears
					// it again.
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
			else if ("com.quarirex.warch.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.savingFile))
				{
					this.service.broadcastCancelled(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
			else if ("com.quarirex.warch.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.savingFile))
				{
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFile = "";
					
					if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
			
		}
		
	}
	
//////////////////////////////////////////load cache receiver stuff
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Handles AudioCacheLoader results only for the file in loadingFile and drops results for any
	 * other name.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.quarirex.warch.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.loadingFile))
				{
					// On LOADED the table is replaced by the map carried in the AUDIO_CACHE extra,
					// and loadedFile records its source for later saves and switches.
					this.service.loadedFile = filename;
					this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.quarirex.warch.extra.AUDIO_CACHE");
					
					if (filename.equals(this.service.pendingFile))
						this.service.pendingFile = "";

					// The new table gets a LoaderCacheListener built from this receiver, not the
					// ServiceCacheListener set in onCreate.
					this.service.cache.setListener(new LoaderCacheListener(this));
					
					this.service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
			else if ("com.quarirex.warch.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.loadingFile))
				{
					// A cancelled or failed load leaves the previous table and loadedFile in
					// place, clearing only the loading state.
					this.service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
			else if ("com.quarirex.warch.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
				if (null != filename && filename.equals(this.service.loadingFile))
				{
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
			
		}
		
	}
	
}
