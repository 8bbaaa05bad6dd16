package com.quarirex.warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap off the main thread and broadcasts
 * LOADED with it, or ERROR when the file can't be read. A file not written yet loads as an empty
 * table.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
		Intent result = new Intent("com.quarirex.warch.AudioCacheLoader.broadcast.LOADED");
		
		try
		{
			AudioCacheMap map = new AudioCacheMap();
			if (getFileStreamPath(filename).exists())
			{
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
				{
					map = AudioCacheMap.readFrom(in);
				}
			}
			result.putExtra("com.quarirex.warch.extra.AUDIO_CACHE", map);
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.quarirex.warch.AudioCacheLoader.broadcast.ERROR");
		}
		
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quarirex.warch.extra.FILENAME", filename);
		this.sendBroadcast(result);
	}
}
