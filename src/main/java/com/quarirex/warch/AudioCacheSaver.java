package com.quarirex.warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE table to the app's private file FILENAME off the main thread, then
 * broadcasts SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.quarirex.warch.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.quarirex.warch.extra.AUDIO_CACHE");
		String action = "com.quarirex.warch.AudioCacheSaver.broadcast.SAVED";
		
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))))
		{
			map.writeTo(out);
		}
		catch (IOException | RuntimeException e)
		{
			action = "com.quarirex.warch.AudioCacheSaver.broadcast.ERROR";
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quarirex.warch.extra.FILENAME", filename);
		this.sendBroadcast(result);
	}
}
