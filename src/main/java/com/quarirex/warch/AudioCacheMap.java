/*
 * Holds the cache table in memory as items keyed by uri, and moves it between the table file and a
 * Parcel in one binary layout. Every setter goes through track, which creates a default item on
 * first use, so any setter makes a uri tracked; getters never create one and fall back to a fresh
 * default item. Only setStatus notifies the listener, and only on a real change. writeTo and
 * readFrom must stay in step field by field, because the loader, the saver and the parcel code all
 * rely on them.
 */
package com.quarirex.warch;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache table: an item per uri. A setter on an untracked uri starts tracking it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * A LinkedHashMap keeps insertion order, so writeTo emits items in the order their uris were
	 * first tracked and readFrom rebuilds that order.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	CacheListener listener;
	
	public AudioCacheMap()
	{
		super();
	}
	
	/**
	 * Returns the live item for uri, adding a default one (empty path, size 0, NONE, not
	 * completed) when absent; callers change it in place.
	 */
	private CacheItem track(String uri)
	{
		CacheItem item = this.items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public String getCacheDirPath()
	{
		// Android points java.io.tmpdir at the app's own cache folder.
		return new File(System.getProperty("java.io.tmpdir"), "audiocache").getPath();
	}
	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	@Override
	public void setStatus(String uri, ItemStatus newStatus)
	{
		CacheItem item = track(uri);
		// An equal status is skipped, so setting READY twice sends one notification.
		if (item.status != newStatus)
		{
			item.status = newStatus;
			if (this.listener != null)
				this.listener.onStatusChange(uri, newStatus);
		}
	}
	@Override
	public void setSize(String uri, int fileSize)
	{
		track(uri).size = fileSize;
	}
	@Override
	public void setSizeAndStatus(String uri, int fileSize, ItemStatus newStatus)
	{
		// Size goes in first, so a listener reacting to the status change already sees the new
		// size.
		setSize(uri, fileSize);
		setStatus(uri, newStatus);
	}
	@Override
	public void setCompleted(String uri, boolean completed)
	{
		track(uri).completed = completed;
	}
	@Override
	public void setFilePath(String uri, String path)
	{
		track(uri).filePath = path;
	}
	@Override
	public CacheItem getItem(String uri)
	{
		CacheItem item = this.items.get(uri);
		// A new default object on each call, so changing what an untracked uri returns leaves the
		// table as it was.
		return item != null ? item : CacheItem.empty();
	}
	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).completed;
	}
	@Override
	public boolean isTracked(String uri)
	{
		return this.items.containsKey(uri);
	}
	@Override
	public ItemStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}
	@Override
	public String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}
	@Override
	public String getFileName(String uri)
	{
		// An untracked uri has path "", so its file name is "" as well.
		return new File(getFilePath(uri)).getName();
	}
	@Override
	public String generatePath(String uri)
	{
		// The uri plays no part: each call gives a new random name in the cache folder, so two
		// calls for one uri give different paths.
		return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
	}
	
/////////////////////////////////////////////table file, written by AudioCacheSaver
	final void writeTo(DataOutputStream out) throws IOException
	{
		// Layout: an int count, then for each item its key, path, int size, status name and
		// completed flag; the strings use writeUTF's two-byte length, and a null path throws.
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.size);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.completed);
		}
	}
	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count reads no items; short input throws EOFException, and an unknown
		// status name makes valueOf throw IllegalArgumentException.
		for (int count = in.readInt(); count > 0; count--)
		{
			// Going through track means a repeated key overwrites the earlier item instead of
			// adding a second one.
			CacheItem item = map.track(in.readUTF());
			item.filePath = in.readUTF();
			item.size = in.readInt();
			item.status = ItemStatus.valueOf(in.readUTF());
			item.completed = in.readBoolean();
		}
		return map;
	}
	
/////////////////////////////////////////////Parcelable impl
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel carries the table in the same form as the table file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			// writeUTF throws an IOException for a string too long for its length field; it is
			// rethrown unchecked because writeToParcel can't throw checked exceptions.
			writeTo(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				// createByteArray reads back the single array that writeToParcel wrote.
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
