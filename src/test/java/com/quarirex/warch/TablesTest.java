/*
 * Checks the table's round trip through files: SAVE_CACHE and LOAD_CACHE hand the work to
 * AudioCacheSaver and AudioCacheLoader, whose broadcasts carry the filename, and switchCache saves
 * the current table before loading another. run drives those started services and waits for a
 * given count of one broadcast.
 */
package com.quarirex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Test;

public class TablesTest extends ServiceTestBase
{
	/**
	 * count is the total of that broadcast sent so far, not the number of new ones.
	 */
	private void run(String broadcast, int count) throws Exception
	{
		runStartedServices();
		waitFor(() -> sent(broadcast).size() == count);
	}
	
	private String lastFilename(String broadcast)
	{
		return last(broadcast).getStringExtra(EXTRA + "FILENAME");
	}
	
	@Test
	public void savedTableLoadsBackWithEveryItem() throws Exception
	{
		service.setSizeAndStatus("a", 5, ItemStatus.DOWNLOADED);
		service.setFilePath("a", "/p/a");
		service.setCompleted("a", true);
		service.setStatus("b", ItemStatus.ERROR);
		send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
		run("SAVED", 1);
		assertEquals("t.dat", lastFilename("SAVED"));
		// Without FILENAME the save goes to the default file checked below.
		send(action("SAVE_CACHE"));
		run("SAVED", 2);
		assertEquals("com.quarirex.warch_cache.dat", lastFilename("SAVED"));
		assertTrue(app.getFileStreamPath("com.quarirex.warch_cache.dat").exists());
		
		// Changed after the save, so the load must bring DOWNLOADED back from the file.
		service.setStatus("a", ItemStatus.READY);
		send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
		run("LOADED", 1);
		assertEquals("t.dat", lastFilename("LOADED"));
		assertEquals(5, service.getItem("a").size);
		assertEquals("/p/a", service.getFilePath("a"));
		assertEquals(ItemStatus.DOWNLOADED, service.getStatus("a"));
		assertTrue(service.isCached("a"));
		assertEquals(ItemStatus.ERROR, service.getStatus("b"));
		
		// The loaded map must still turn status changes into broadcasts.
		int changes = sent("STATUS_CHANGE").size();
		service.setStatus("b", ItemStatus.QUEUED);
		assertEquals(changes + 1, sent("STATUS_CHANGE").size());
		
		// A filename never written loads as an empty table, which drops "a".
		send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "new.dat"));
		run("LOADED", 2);
		assertFalse(service.isTracked("a"));
	}
	
	@Test
	public void switchSavesTheLoadedTableThenLoadsTheOther() throws Exception
	{
		// Switching from A to B and back to A shows that each table keeps only its own items.
		service.switchCache("A");
		run("LOADED", 1);
		service.setStatus("x", ItemStatus.READY);
		
		service.switchCache("B");
		run("SAVED", 1);
		assertEquals("A", lastFilename("SAVED"));
		run("LOADED", 2);
		assertEquals("B", lastFilename("LOADED"));
		assertFalse(service.isTracked("x"));
		service.setStatus("y", ItemStatus.READY);
		
		service.switchCache("A");
		run("SAVED", 2);
		run("LOADED", 3);
		assertEquals(ItemStatus.READY, service.getStatus("x"));
		assertFalse(service.isTracked("y"));
		
		// Destroying the service starts a save of the table loaded last, "A".
		controller.destroy();
		Intent save = shadowOf(app).peekNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("A", save.getStringExtra(EXTRA + "FILENAME"));
	}
	
	@Test
	public void unreadableOrUnwritableTableGivesError() throws Exception
	{
		// One byte is too short for the four-byte item count, so the read fails.
		try (FileOutputStream out = app.openFileOutput("bad.dat", 0))
		{
			out.write(7);
		}
		send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.dat"));
		run("ERROR", 1);
		// After a failed load or save, the service's busy flags must be cleared again.
		assertFalse(service.loading);
		
		// openFileOutput rejects a name that contains a path separator, so this save fails with a
		// runtime exception.
		send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "no/such.dat"));
		run("ERROR", 2);
		assertFalse(service.saving);
	}
}
