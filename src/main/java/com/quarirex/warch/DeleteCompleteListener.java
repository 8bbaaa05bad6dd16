/*
 * Applies FileDeleteTask's result to one uri: success clears completed, sets READY and broadcasts
 * the delete; failure broadcasts an error naming the path and leaves the item unchanged.
 */
package com.quarirex.warch;

/**
 * Finishes a cache entry once FileDeleteTask has deleted its file.
 */
public class DeleteCompleteListener
{
	final AudioCacheService service;
	final String uri, filePath;
	public DeleteCompleteListener(AudioCacheService service, String uri, String filePath)
	{
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}
	
	public void onDeleteComplete(boolean deleted)
	{
		if (deleted)
		{
			this.service.setCompleted(this.uri, false);
			this.service.setStatus(this.uri, ItemStatus.READY);
			this.service.broadcastDeleted(this.uri, this.filePath);
		}
		else
		{
			this.service.broadcastErrorFor(this.uri, "could not delete " + this.filePath);
		}
	}
}
