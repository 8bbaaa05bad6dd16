package com.quarirex.warch;

/**
 * Turns a status change of the service's map into a STATUS_CHANGE broadcast and hands it to the
 * listener a client set on the service.
 */
public class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;
	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onStatusChange(String uri, ItemStatus newStatus)
	{
		this.service.broadcastStatusChange(uri, newStatus);
		if (this.service.callback != null)
			this.service.callback.onStatusChange(uri, newStatus);
	}
}
