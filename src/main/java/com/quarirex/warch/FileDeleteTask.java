package com.quarirex.warch;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	final DeleteCompleteListener listener;
	public FileDeleteTask(DeleteCompleteListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File f = new File(path);
			deleted &= f.delete() || !f.exists();
		}
		return deleted;
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		this.listener.onDeleteComplete(deleted);
	}
}
