/*
 * Uses the bound service as a client would: direct setter and getter calls, SET_ITEM and DELETE
 * start requests, and a parcel round trip of the table. Results are read from the STATUS_CHANGE,
 * DELETED and ERROR broadcasts that Robolectric records, waiting where the deletion finishes on a
 * background task.
 */
package com.quarirex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends ServiceTestBase
{
	@Test
	public void startKeepsServiceRunningWithItsReceivers()
	{
		// START must leave exactly three receivers registered and the service still running.
		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
	
	@Test
	public void boundClientSetsItemsAndHearsEachStatusChange()
	{
		List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		// Only this call changes the status, from NONE to READY; the later setStatus(READY) is
		// equal and sends nothing, so the listener and the broadcast each see a single change.
		service.setSizeAndStatus("u", 42, ItemStatus.READY);
		service.setFilePath("u", "/x/y.mp3");
		service.setCompleted("u", true);
		service.setStatus("u", ItemStatus.READY);
		
		CacheItem item = service.getItem("u");
		assertEquals(42, item.size);
		assertEquals("/x/y.mp3", service.getFilePath("u"));
		// The file name is the last path segment, "/x/y.mp3" giving "y.mp3".
		assertEquals("y.mp3", service.getFileName("u"));
		assertEquals(ItemStatus.READY, service.getStatus("u"));
		assertTrue(service.isCached("u"));
		// An unchanged status is no change.
		assertEquals(List.of("u READY"), heard);
		assertEquals(1, sent("STATUS_CHANGE").size());
		assertEquals("u", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "FILE"));
		assertEquals("READY", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
		
		// "v" was never set, so the getters answer with the default item's values and don't start
		// tracking it.
		assertFalse(service.isTracked("v"));
		assertEquals(ItemStatus.NONE, service.getStatus("v"));
		assertEquals("", service.getFilePath("v"));
		assertFalse(service.isCached("v"));
	}
	
	@Test
	public void mapKeepsEveryItemThroughParcel()
	{
		AudioCacheMap map = new AudioCacheMap();
		// "a" fills every field while "b" gets only a status, so a full item and a mostly default
		// one must both survive the parcel.
		map.setSizeAndStatus("a", 7, ItemStatus.DOWNLOADED);
		map.setFilePath("a", "/p/a");
		map.setCompleted("a", true);
		map.setStatus("b", ItemStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinds the parcel so reading starts at the written map.
		parcel.setDataPosition(0);
		AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
		
		assertEquals(7, copy.getItem("a").size);
		assertEquals("/p/a", copy.getFilePath("a"));
		assertEquals(ItemStatus.DOWNLOADED, copy.getStatus("a"));
		assertTrue(copy.isCached("a"));
		assertEquals(ItemStatus.ERROR, copy.getStatus("b"));
		assertFalse(copy.isCached("b"));
	}
	
	@Test
	public void setItemSetsStatusAndPathOfFromUri()
	{
		// Without FROM_URI the request changes nothing and sends no status change.
		send(action("SET_ITEM").putExtra(EXTRA + "STATUS", "ERROR").putExtra(EXTRA + "TO_PATH", "/p"));
		assertTrue(sent("STATUS_CHANGE").isEmpty());
		
		send(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "STATUS", "QUEUED").putExtra(EXTRA + "TO_PATH", "/p"));
		assertEquals(ItemStatus.QUEUED, service.getStatus("u"));
		assertEquals("/p", service.getFilePath("u"));
		assertEquals("QUEUED", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
	}
	
	/**
	 * Writes a one-byte file at a fresh cache path and records the uri as a completed DOWNLOADED
	 * item pointing at it.
	 */
	private File cachedFile(String uri) throws Exception
	{
		File file = new File(service.generatePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		service.setFilePath(uri, file.getPath());
		service.setCompleted(uri, true);
		service.setStatus(uri, ItemStatus.DOWNLOADED);
		return file;
	}
	
	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception
	{
		File file = cachedFile("a");
		File other = cachedFile("b");
		// Deleting "a" must leave "b" and its file alone; the test waits because DELETED comes
		// after the background deletion.
		send(action("DELETE").putExtra(EXTRA + "FROM_URI", "a"));
		waitFor(() -> !sent("DELETED").isEmpty());
		
		Intent deleted = sent("DELETED").get(0);
		assertEquals("a", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		Intent change = last("STATUS_CHANGE");
		assertEquals("a READY", change.getStringExtra(EXTRA + "FILE") + " " + change.getStringExtra(EXTRA + "STATUS"));
		assertFalse(service.isCached("a"));
		assertTrue(service.isCached("b") && other.exists());
	}
	
	@Test
	public void deleteOfGoneUncachedOrUndeletableFile() throws Exception
	{
		// A file that is already gone still counts as deleted, so the item ends READY and
		// uncached.
		cachedFile("gone").delete();
		send(action("DELETE").putExtra(EXTRA + "FROM_URI", "gone"));
		assertEquals(ItemStatus.READY, service.getStatus("gone"));
		assertFalse(service.isCached("gone"));
		
		// A DELETE without FROM_URI, and one for an untracked uri, must not add items.
		send(action("DELETE"));
		send(action("DELETE").putExtra(EXTRA + "FROM_URI", "never"));
		assertFalse(service.isTracked("never"));
		
		// A folder that holds a file can't be deleted.
		File folder = cachedFile("folder");
		// Swapping the file for a folder with something inside makes the delete fail while the
		// path still exists, so the failure branch leaves the item cached.
		folder.delete();
		new File(folder, "inside").mkdirs();
		send(action("DELETE").putExtra(EXTRA + "FROM_URI", "folder"));
		waitFor(() -> !sent("ERROR").isEmpty());
		assertEquals("folder", sent("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
		assertTrue(service.isCached("folder"));
		assertTrue(sent("DELETED").isEmpty());
	}
}
