package com.quarirex.warch;

import android.os.Binder;

/**
 * Hands a bound client the service.
 */
public class ServiceBinder extends Binder
{
	final AudioCacheService service;
	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}
	
	public AudioCacheService getService()
	{
		return this.service;
	}
}
