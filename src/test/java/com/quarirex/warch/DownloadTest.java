/*
 * Runs real downloads against a local HTTP server that answers each path with its own bytes, with
 * a 404 for paths under /missing, an HTML type for .html paths and a slow trickle for /slow. A
 * DOWNLOAD request is recorded as a started service, and runStartedServices runs it so the
 * transfer happens on its own thread; the tests then wait for the resulting broadcasts and item
 * status.
 */
package com.quarirex.warch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends ServiceTestBase
{
	HttpServer server;
	/**
	 * Counts requests the server answered, showing whether a cached uri was fetched again.
	 */
	final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Released in stop, so a slow answer ends when the test finishes.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	
	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port; uri reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body of unknown length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(path.getBytes());
				// a slow answer trickles on until the client goes away or the test ends
				for (int i = 0; path.startsWith("/slow") && !release.await(20, TimeUnit.MILLISECONDS) && i < 500; i++)
				{
					out.write(0);
					out.flush();
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
		});
		server.start();
	}
	
	@After
	public void stop()
	{
		release.countDown();
		server.stop(0);
	}
	
	private String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	private Intent download(String uri)
	{
		// AUTOPLAY is set so each test can check that it reaches the final broadcast.
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true);
	}
	
	@Test
	public void downloadsEachUriIntoTheCache() throws Exception
	{
		send(download(uri("/a.mp3")));
		send(download(uri("/b.mp3")));
		// Each request moves its uri to QUEUED at once, one STATUS_CHANGE per uri, before any
		// transfer runs.
		assertEquals(2, sent("STATUS_CHANGE").size());
		assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		runStartedServices();
		waitFor(() -> sent("DOWNLOADED").size() == 2);
		
		assertEquals(2, sent("DOWNLOADING").size());
		for (String path : new String[] { "/a.mp3", "/b.mp3" })
		{
			String file = service.getFilePath(uri(path));
			// The file lands directly in the cache folder under a generated name and holds exactly
			// the bytes of its own path, as the server sent them.
			assertEquals(service.getCacheDirPath(), new File(file).getParent());
			assertArrayEquals(path.getBytes(), Files.readAllBytes(new File(file).toPath()));
			assertTrue(service.isCached(uri(path)));
			assertEquals(ItemStatus.DOWNLOADED, service.getStatus(uri(path)));
			Intent done = sent("DOWNLOADED").stream().filter(i -> uri(path).equals(i.getStringExtra(EXTRA + "FROM_URI"))).findFirst().get();
			assertEquals(file, done.getStringExtra(EXTRA + "TO_PATH"));
			assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		}
	}
	
	@Test
	public void cachedUriIsFetchedAgainOnlyWithOverwrite() throws Exception
	{
		send(download(uri("/a.mp3")));
		runStartedServices();
		waitFor(() -> service.isCached(uri("/a.mp3")));
		String first = service.getFilePath(uri("/a.mp3"));
		
		send(download(uri("/a.mp3")));
		// A second request for a cached uri starts no transfer and answers ALREADY_IN_CACHE with
		// the existing path and the request's AUTOPLAY.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(first, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(last("ALREADY_IN_CACHE").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		
		send(download(uri("/a.mp3")).putExtra(EXTRA + "OVERWRITE", true));
		runStartedServices();
		waitFor(() -> sent("DOWNLOADED").size() == 2);
		// Two fetches in all, the first download and the overwrite, since ALREADY_IN_CACHE made
		// none; the new copy gets a new generated path.
		assertEquals(2, fetches.get());
		assertNotEquals(first, service.getFilePath(uri("/a.mp3")));
	}
	
	@Test
	public void errorAnswersEndInErrorAndBadRequestsDoNothing() throws Exception
	{
		for (String path : new String[] { "/missing.mp3", "/page.html" })
		{
			send(download(uri(path)));
			runStartedServices();
			// The 404 fails on its status code and the .html answer on its content type; both end
			// in ERROR with a message and leave no file.
			waitFor(() -> service.getStatus(uri(path)) == ItemStatus.ERROR);
			assertEquals(uri(path), last("ERROR").getStringExtra(EXTRA + "FILE"));
			assertFalse(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
			assertFalse(new File(service.getFilePath(uri(path))).exists());
		}
		
		// A request without FROM_URI, and one made while no network is reported, start nothing and
		// track nothing.
		send(action("DOWNLOAD"));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		send(download(uri("/a.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.isTracked(uri("/a.mp3")));
	}
	
	@Test
	public void cancelEndsTheTransferAndDropsTheFile() throws Exception
	{
		send(download(uri("/slow.mp3")));
		runStartedServices();
		// Waits for DOWNLOADING so the cancel hits a running transfer; the second
		// runStartedServices runs any start request the cancel made.
		waitFor(() -> service.getStatus(uri("/slow.mp3")) == ItemStatus.DOWNLOADING);
		service.cancelDownload(uri("/slow.mp3"));
		runStartedServices();
		waitFor(() -> service.getStatus(uri("/slow.mp3")) == ItemStatus.CANCELLED);
		assertFalse(new File(service.getFilePath(uri("/slow.mp3"))).exists());
	}
}
