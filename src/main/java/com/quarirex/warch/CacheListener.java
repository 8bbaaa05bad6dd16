package com.quarirex.warch;

/**
 * Told when an item's status changes.
 */
public interface CacheListener
{
	void onStatusChange(String uri, ItemStatus newStatus);
}
