package com.quarirex.warch;

/**
 * The listener of a map that the loader receiver swapped in.
 */
public class LoaderCacheListener extends ServiceCacheListener
{
	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
