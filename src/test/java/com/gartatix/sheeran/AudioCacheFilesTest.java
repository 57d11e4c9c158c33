/*
 * Drives the audio cache's file round trips under Robolectric: a service saves its map through
 * AudioCacheSaver, a fresh service loads it back through AudioCacheLoader, a missing file ends in
 * an error broadcast, and a merge folds the current map into a loaded one. The services start the
 * saver and loader themselves, so each test takes their Intents from Host and calls onHandleIntent
 * on the test thread. It then idles the main looper so local broadcasts reach Host. Cache maps are
 * kept by file name in a static registry on AudioCacheService, which the tests set and read
 * directly.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gartatix.sheeran.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

	private static final String BROADCAST = "com.gartatix.sheeran.AudioCache.broadcast.";
	private static final String URI = "http://127.0.0.1/music/track.mp3";

	private Host host;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread, so work the services hand to them has
		// finished when each call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Host is built before any service starts, so it resets LocalBroadcastManager first and
		// then catches every broadcast of these three actions.
		host = new Host(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
	}

	private static ServiceController<AudioCacheService> start() {
		return Robolectric.buildService(AudioCacheService.class,
				new Intent("com.gartatix.sheeran.AudioCache.action.START")).create().startCommand(0, 1);
	}

	private static void runLoader() {
		// Fails unless the next started service in Robolectric's queue is AudioCacheLoader.
		final Intent intent = Host.nextStarted(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		Host.idle();
	}

	@Test
	public void savedCacheIsLoadedBackByANewService() throws Exception {
		final ServiceController<AudioCacheService> first = start();
		// A downloaded item with its flag set counts as cached, which the second service checks
		// after loading.
		first.get().setItemValueAndStatus(URI, 3, CacheStatus.DOWNLOADED);
		first.get().setItemFlag(URI, true);
		first.get().onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.SAVE_CACHE")
				.putExtra("com.gartatix.sheeran.extra.FILENAME", "saved.cache"), 0, 2);
		final Intent saveIntent = Host.nextStarted(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, saveIntent).create().get().onHandleIntent(saveIntent);
		Host.idle();
		// The SAVED broadcast carries back the file name that was given to SAVE_CACHE.
		assertEquals("saved.cache", host.last(BROADCAST + "SAVED").getStringExtra("com.gartatix.sheeran.extra.FILENAME"));
		first.destroy();

		// Only the file is left to a new service.
		AudioCacheService.putCacheMap("saved.cache", null);
		// The new service has no map for saved.cache, so selecting it starts a loader that reads
		// the file.
		final AudioCacheService second = start().get();
		second.selectCache("saved.cache", false);
		runLoader();

		assertNotNull(host.last(BROADCAST + "LOADED"));
		assertTrue(second.isCached(URI));
		assertEquals(3, second.getCacheItem(URI).value);
		assertEquals(CacheStatus.DOWNLOADED, second.getCacheItem(URI).status);

		// A change made while a save runs is still unsaved once that save ends.
		second.onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.SAVE_CACHE"), 0, 2);
		final Intent secondSave = Host.nextStarted(AudioCacheSaver.class);
		// The pause puts the change at a later moment than the start of the save.
		Thread.sleep(2);
		second.setItemStatus("http://127.0.0.1/later.mp3", CacheStatus.QUEUED);
		Robolectric.buildService(AudioCacheSaver.class, secondSave).create().get().onHandleIntent(secondSave);
		Host.idle();
		second.onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.SAVE_CACHE")
				.putExtra("com.gartatix.sheeran.extra.ONLY_IF_CHANGED", true), 0, 3);
		// ONLY_IF_CHANGED still starts a saver, because the change made during the save counts as
		// unsaved; nextStarted fails if no saver was started.
		Host.nextStarted(AudioCacheSaver.class);
	}

	@Test
	public void loadingAMissingFileBroadcastsError() {
		start().get().onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.LOAD_CACHE")
				.putExtra("com.gartatix.sheeran.extra.FILENAME", "missing.cache"), 0, 2);
		// The loader is started for missing.cache and ends with ERROR instead of LOADED.
		runLoader();

		assertNotNull(host.last(BROADCAST + "ERROR"));
		assertNull(host.last(BROADCAST + "LOADED"));
	}

	@Test
	public void mergeAndDeleteFoldsTheCurrentMapIntoTheLoadedOne() throws Exception {
		final AudioCacheService service = start().get();
		AudioCacheService.putCacheMap("current.cache", new AudioCacheMap(10, null));
		service.selectCache("current.cache", false);
		service.cacheMap.setItemPath(URI, "track.mp3");
		service.setItemFlag(URI, true);
		final AudioCacheMap old = new AudioCacheMap(10, null);
		old.setItemPath("http://127.0.0.1/old.mp3", "old.mp3");
		old.setItemFlag("http://127.0.0.1/old.mp3", true);
		// The old map is written to the service's private files folder, where the loader reads it.
		try (OutputStream out = service.openFileOutput("old.cache", 0)) {
			old.writeTo(out);
		}

		final Intent intent = new Intent(service, AudioCacheLoader.class)
				.putExtra("com.gartatix.sheeran.extra.FILENAME", "old.cache")
				.putExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE", true);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		Host.idle();

		assertTrue(service.isCached(URI));
		assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
		// The loaded entries go into the map already registered as current.cache, while old.cache
		// is dropped from the registry and deleted from disk.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
		assertNull(AudioCacheService.getCacheMap("old.cache"));
		assertFalse(service.getFileStreamPath("old.cache").exists());
		assertNotNull(host.last(BROADCAST + "LOADED"));
	}

}
