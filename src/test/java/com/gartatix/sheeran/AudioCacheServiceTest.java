/*
 * Exercises AudioCacheService's item calls, the deletion of cached files, and the AudioCacheMap
 * the service keeps. setUp starts the service with the START action and registers Host for status
 * change, deleted and error broadcasts. AsyncTasks run on the calling thread, and Host.idle
 * delivers the broadcasts they post. The map tests build an AudioCacheMap on its own, with a size
 * limit and an optional DeleteCallback that hears of each file removal.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gartatix.sheeran.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String BROADCAST = "com.gartatix.sheeran.AudioCache.broadcast.";
	private static final String URI = "http://127.0.0.1/music/track.mp3";

	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
		service = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.gartatix.sheeran.AudioCache.action.START")).create().startCommand(0, 1).get();
	}

	/**
	 * A file in the cache folder for URI, recorded in the map as downloaded.
	 */
	private File cachedFile(String name) throws Exception {
		service.cacheMap.setItemPath(URI, name);
		service.setItemFlag(URI, true);
		// getCachePath joins the cache directory with the item's name, so the file lands where the
		// service looks for it.
		final File file = new File(service.getCachePath(URI));
		// The folder may not exist yet; mkdirs leaves folders that already exist alone.
		file.getParentFile().mkdirs();
		// createNewFile returns false if the file is already there, so the assert makes the helper
		// always start from a new, empty file.
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void startedServiceAnswersItemCallsThroughTheBinder() {
		final NotificationManager notificationManager =
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting the service creates the audio_cache notification channel.
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

		@SuppressWarnings("unchecked")
		final AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);

		assertFalse(bound.hasItem(URI));
		// An unknown URI gives an empty path, not null.
		assertEquals("", bound.getCachePath(URI));
		bound.setItemValueAndStatus(URI, 7, CacheStatus.QUEUED);
		assertTrue(bound.hasItem(URI));
		// QUEUED with value 7 is an item but not yet a cached one; only setting the flag makes
		// isCached true.
		assertFalse(bound.isCached(URI));
		assertEquals(7, bound.getCacheItem(URI).value);
		bound.setItemFlag(URI, true);
		assertTrue(bound.isCached(URI));

		Host.idle();
		final Intent statusChange = host.last(BROADCAST + "STATUS_CHANGE");
		// The last STATUS_CHANGE names the status by its enum name and carries the URI in FILE.
		assertEquals("QUEUED", statusChange.getStringExtra("com.gartatix.sheeran.extra.STATUS"));
		assertEquals(URI, statusChange.getStringExtra("com.gartatix.sheeran.extra.FILE"));
	}

	@Test
	public void deleteRemovesTheCachedFileAndBroadcastsDeleted() throws Exception {
		final File file = cachedFile("track.mp3");

		service.onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.DELETE")
				.putExtra("com.gartatix.sheeran.extra.FROM_URI", URI), 0, 2);
		Host.idle();

		assertFalse(file.exists());
		assertFalse(service.isCached(URI));
		// Deleting keeps the map entry, but resets its status to READY and clears its cached
		// state.
		assertEquals(CacheStatus.READY, service.getCacheItem(URI).status);
		assertEquals(file.getPath(), host.last(BROADCAST + "DELETED").getStringExtra("com.gartatix.sheeran.extra.TO_PATH"));
	}

	@Test
	public void deleteFailureBroadcastsErrorAndKeepsTheItem() throws Exception {
		// A folder that is not empty cannot be deleted.
		final File folder = new File(service.getCacheDirectory(), "folder.mp3");
		assertTrue(new File(folder, "inside").mkdirs());
		service.cacheMap.setItemPath(URI, "folder.mp3");
		service.setItemFlag(URI, true);

		// deleteCacheFile returns true for a cached item even though the removal then fails; for a
		// URI that is not cached it returns false.
		assertTrue(service.deleteCacheFile(URI));
		Host.idle();

		assertTrue(service.isCached(URI));
		// The ERROR broadcast carries unable_to_delete_file, formatted with the folder's path.
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.last(BROADCAST + "ERROR").getStringExtra("com.gartatix.sheeran.extra.ERROR_MESSAGE"));
		assertFalse(service.deleteCacheFile("http://127.0.0.1/not-cached.mp3"));
	}

	@Test
	public void mapBeyondItsSizeDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		final List<String> reports = new ArrayList<>();
		// A map of size 2 evicts when a third item arrives; the callback records each removal as
		// URI, path and result.
		final AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
			@Override
			public void onDeleteResult(String fromUri, String fromPath, boolean success) {
				reports.add(fromUri + " " + fromPath + " " + success);
			}
		});
		final File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(map.getCacheDirectory(), "size" + i + ".mp3");
			files[i].getParentFile().mkdirs();
			assertTrue(files[i].createNewFile());
		}
		map.setItemPath("uri0", files[0].getName());
		map.setItemPath("uri1", files[1].getName());
		// Reading uri0 makes uri1 the least recently used.
		map.getCacheItem("uri0");
		// Adding uri2 takes the map past 2 items, so uri1 is dropped and its file deleted, and
		// this is reported once with success true.
		map.setItemPath("uri2", files[2].getName());

		assertFalse(map.hasItem("uri1"));
		assertFalse(files[1].exists());
		assertTrue(map.hasItem("uri0") && files[0].exists());
		assertEquals("[uri1 " + files[1].getPath() + " true]", reports.toString());
	}

	@Test
	public void mapNamesPathsAndMerges() {
		final AudioCacheMap map = new AudioCacheMap(10, null);
		// The generated name keeps the URI's extension without the query, and two calls for one
		// URI give different names.
		final String name = map.generateFileName("http://127.0.0.1/a/song.ogg?x=1");
		assertTrue(name.endsWith(".ogg"));
		assertNotEquals(name, map.generateFileName("http://127.0.0.1/a/song.ogg?x=1"));
		map.setItemPath(URI, name);
		assertEquals(new File(map.getCacheDirectory(), name).getPath(), map.getCachePath(URI));

		final AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemValueAndStatus(URI, 5, CacheStatus.DOWNLOADED);
		other.setItemPath("other", "other.mp3");
		other.setItemFlag("other", true);
		// mergeFrom takes the other map's value for a shared URI but keeps this map's file name,
		// adds the items it lacks, and copies items instead of sharing them.
		map.mergeFrom(other);
		assertEquals(5, map.getCacheItem(URI).value);
		assertEquals(name, map.getItemName(URI));
		assertTrue(map.isCached("other"));
		assertNotSame(other.getCacheItem(URI), map.getCacheItem(URI));
	}

}
