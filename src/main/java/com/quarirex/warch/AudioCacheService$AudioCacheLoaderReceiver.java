package com.quarirex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles loader results. Only broadcasts for the file in loadingFile count; results for any other
 * name, such as a superseded load, are dropped.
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
		
		if ("com.quarirex.warch.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
			if (null != filename && filename.equals(this.service.loadingFile))
			{
				this.service.loadedFile = filename;
				// The loaded map replaces the current one wholesale, so the new instance needs its
				// listener set here.
				this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.quarirex.warch.extra.AUDIO_CACHE");
				
				if (filename.equals(this.service.pendingFile))
					this.service.pendingFile = "";

				this.service.cache.setListener(new LoaderCacheListener(this));
				
				this.service.broadcastLoaded(filename);
				// Loading state is cleared only after LOADED has been broadcast.
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}
		else if ("com.quarirex.warch.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
			if (null != filename && filename.equals(this.service.loadingFile))
			{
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
