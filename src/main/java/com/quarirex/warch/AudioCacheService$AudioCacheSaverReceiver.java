package com.quarirex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles saver results. SAVED, CANCELLED and ERROR for savingFile all end the save and then start
 * any pending load, so a table switch goes ahead even when the save failed.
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
		
		if ("com.quarirex.warch.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
			if (null != filename && filename.equals(this.service.savingFile))
			{
				this.service.broadcastSaved(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				
				// loadCache clears pendingFile when it starts the load; the clear below also
				// covers the cases where loadCache returns early.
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
