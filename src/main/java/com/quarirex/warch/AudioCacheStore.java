package com.quarirex.warch;

/**
 * The cache table, keyed by the uri each file was downloaded from.
 */
public interface AudioCacheStore
{
	// Named apart from Context.getCacheDir(), which AudioCacheService inherits.
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setStatus(String uri, ItemStatus newStatus);
	void setSize(String uri, int fileSize);
	void setSizeAndStatus(String uri, int fileSize, ItemStatus newStatus);
	void setCompleted(String uri, boolean completed);
	void setFilePath(String uri, String path);
	CacheItem getItem(String uri);
	boolean isCached(String uri);
	boolean isTracked(String uri);
	ItemStatus getStatus(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String generatePath(String uri);
}
