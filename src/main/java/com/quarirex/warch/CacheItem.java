package com.quarirex.warch;

/**
 * One entry of the cache table.
 */
public class CacheItem
{
	public String filePath = "";
	public int size;
	public ItemStatus status = ItemStatus.NONE;
	public boolean completed;
	
	/**
	 * What an untracked uri gives.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
