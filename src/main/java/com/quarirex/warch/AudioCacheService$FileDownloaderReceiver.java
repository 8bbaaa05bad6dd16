package com.quarirex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps downloader broadcasts onto item status. Broadcasts for URIs the current map does not track
 * are ignored, for example after the map was replaced by loading another table.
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
					
					// Completed is set before the status moves to DOWNLOADED, and listeners get
					// the path and the autoplay flag back.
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
					// A cancel only updates the status; no broadcast is sent from here.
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
					// Without an error message the generic error is sent, whose FILE extra is "".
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
