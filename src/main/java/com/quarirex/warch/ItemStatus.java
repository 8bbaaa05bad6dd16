package com.quarirex.warch;

/**
 * Status of a cache item; it travels in broadcasts and intents as its name.
 */
public enum ItemStatus
{
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
