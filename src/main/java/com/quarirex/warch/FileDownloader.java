/*
 * Runs one HTTP GET per start request on a thread of its own, streams the body into TO_PATH and
 * broadcasts the outcome, echoing FROM_URI, TO_PATH and AUTOPLAY. The static map ties each uri to
 * its live connection: download registers it, the copy loop reads only while that same connection
 * is still mapped, and CANCEL removes it. Whoever removes the entry decides the result: the
 * download removing its own entry means success or error, while finding it gone means cancelled.
 */
package com.quarirex.warch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into the file TO_PATH, each transfer on a thread of its own, and broadcasts
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops a running transfer.
 */
public class FileDownloader extends Service
{
	/**
	 * Running transfers by uri; a cancel removes the entry and the transfer stops after its
	 * current read. Static, so that a cancel reaches a transfer that an earlier instance of the
	 * service started.
	 */
	static final Map<String, HttpURLConnection> transfers = new ConcurrentHashMap<String, HttpURLConnection>();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// CANCEL only drops the map entry; the transfer's own thread sees that at its next loop
		// check and cleans up.
		if ("com.quarirex.warch.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			transfers.remove(intent.getStringExtra("com.quarirex.warch.extra.FROM_URI"));
			stopSelf(startId);
		}
		else
		{
			// stopSelf with this id stops the service only when no later start request has
			// arrived, so a newer transfer keeps it running.
			new Thread(() -> { download(intent); stopSelf(startId); }).start();
		}
		return START_NOT_STICKY;
	}
	
	private void download(Intent intent)
	{
		String fromURI = intent.getStringExtra("com.quarirex.warch.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.quarirex.warch.extra.TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quarirex.warch.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(toPath);
		
		Intent result = new Intent("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quarirex.warch.extra.FROM_URI", fromURI);
		result.putExtra("com.quarirex.warch.extra.TO_PATH", toPath);
		result.putExtra("com.quarirex.warch.extra.AUTOPLAY", intent.getBooleanExtra("com.quarirex.warch.extra.AUTOPLAY", false));
		
		// With OVERWRITE false and the file present, nothing is fetched and the DOWNLOADED result
		// is sent as is.
		if (intent.getBooleanExtra("com.quarirex.warch.extra.OVERWRITE", false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(fromURI).openConnection();
				// Registered before waiting on the response, so a cancel that comes during the
				// request is already seen by the remove after the copy.
				transfers.put(fromURI, connection);
				connection.setRequestProperty("Accept", intent.getStringExtra("com.quarirex.warch.extra.ACCEPT_HEADER"));
				
				int code = connection.getResponseCode();
				// Integer division keeps only 2xx: 200 and 206 give 2, while 304 gives 3 and 404
				// gives 4, and those throw.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				// Only the media type before any parameters is compared, so "text/html;
				// charset=utf-8" matches "text/html"; a missing header or list skips the check.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
					throw new IOException("unacceptable content type " + type);
				
				Intent downloading = new Intent("com.quarirex.warch.FileDownloader.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.quarirex.warch.extra.FROM_URI", fromURI);
				downloading.putExtra("com.quarirex.warch.extra.TO_PATH", toPath);
				this.sendBroadcast(downloading);
				
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					// The loop ends at end of stream or once the map stops holding this exact
					// connection, which a cancel or a newer transfer for the same uri both cause.
					for (int n; transfers.get(fromURI) == connection && (n = in.read(buffer)) >= 0; )
						out.write(buffer, 0, n);
				}
				// The two-argument remove deletes only this connection's entry; false means it was
				// already taken, so the data read is treated as cancelled.
				if (!transfers.remove(fromURI, connection))
					throw new IOException("cancelled");
			}
			catch (IOException e)
			{
				// The partial file goes on every failure, a cancel included.
				file.delete();
				// Without its entry the transfer was cancelled, whatever the exception says.
				if (connection != null && !transfers.remove(fromURI, connection))
				{
					result.setAction("com.quarirex.warch.FileDownloader.broadcast.CANCELLED");
				}
				else
				{
					result.setAction("com.quarirex.warch.FileDownloader.broadcast.ERROR");
					result.putExtra("com.quarirex.warch.extra.ERROR_MESSAGE", e.getMessage());
				}
			}
		}
		
		this.sendBroadcast(result);
	}
}
