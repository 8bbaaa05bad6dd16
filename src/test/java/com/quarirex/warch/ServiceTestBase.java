package com.quarirex.warch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts AudioCacheService with START and binds it, as an app does, and plays Android's part for
 * the services that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase
{
	static final String EXTRA = "com.quarirex.warch.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	
	@Before
	public void startAndBind()
	{
		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		service = ((ServiceBinder)controller.get().onBind(new Intent())).getService();
	}
	
	static Intent action(String name)
	{
		return new Intent("com.quarirex.warch.AudioCache.action." + name);
	}
	
	void send(Intent intent)
	{
		service.onStartCommand(intent, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Hands each intent recorded by startService to the service that it names. */
	void runStartedServices() throws Exception
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}
	
	/** The broadcasts sent so far with this action; a bare name is one of AudioCacheService's. */
	List<Intent> sent(String action)
	{
		String full = action.contains(".") ? action : "com.quarirex.warch.AudioCache.broadcast." + action;
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> full.equals(i.getAction())).collect(Collectors.toList());
	}
	
	Intent last(String action)
	{
		List<Intent> intents = sent(action);
		return intents.get(intents.size() - 1);
	}
	
	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
