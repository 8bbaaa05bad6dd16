/*
 * Tells whether an active network is connected, using the Context that setContext must have stored
 * first; no active network counts as unavailable.
 */
package com.quarirex.warch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker
{
	static Context context;
	
	public static void setContext(Context context)
	{
		NetworkChecker.context = context;
	}
	
	public static boolean isAvailable()
	{
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
