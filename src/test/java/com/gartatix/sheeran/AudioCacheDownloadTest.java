/*
 * Drives the download path under Robolectric against a real HTTP server on a free loopback port.
 * Each queued service's onHandleIntent is run by hand, followed by Host.idle, before the asserts.
 * setUp gives every test a fresh server and service, and the maps under test are registered with
 * putCacheMap and selected with selectCache before any download starts. The three tests cover a
 * successful download and its save, rejected responses, and a download that finishes after its
 * cache file has stopped being the selected one.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

	/**
	 * Prefix of the cache service's broadcast actions that the test checks for.
	 */
	private static final String BROADCAST = "com.gartatix.sheeran.AudioCache.broadcast.";

	private HttpServer server;
	private String baseUri;
	private Host host;
	private AudioCacheService service;

	/**
	 * Serves the body under the path with the content type, or 404 where the type is null.
	 */
	private void serve(String path, final String contentType, final byte[] body) {
		server.createContext(path, exchange -> {
			if (contentType == null) {
				// -1 for the body length means the response has no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", contentType);
				// The exact length is sent, so FileDownloader's getContentLengthLong sees, for
				// example, 100000 for /one.mp3.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into baseUri after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 100000 zero bytes exceed FileDownloader's 8192-byte buffer, so the copy loop needs at
		// least 13 reads.
		serve("/one.mp3", "audio/mpeg", new byte[100000]);
		serve("/two.ogg", "audio/ogg", "ogg bytes".getBytes(StandardCharsets.UTF_8));
		// Served under an .mp3 path, but as HTML with a charset parameter; the test expects it to
		// end in an error.
		serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
		serve("/missing.mp3", null, null);
		server.start();
		baseUri = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "SAVED");
		// Created and started with the START action so the service is running before any download
		// is sent.
		service = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.gartatix.sheeran.AudioCache.action.START")).create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void download(String uri) {
		// Sent straight to onStartCommand with the DOWNLOAD action and start id 2, after the START
		// command's id 1.
		service.onStartCommand(new Intent("com.gartatix.sheeran.AudioCache.action.DOWNLOAD")
				.putExtra("com.gartatix.sheeran.extra.FROM_URI", uri), 0, 2);
	}

	private static void runDownloader() {
		// Takes the next FileDownloader start and runs its onHandleIntent directly on the test
		// thread.
		final Intent intent = Host.nextStarted(FileDownloader.class);
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		Host.idle();
	}

	@Test
	public void downloadsFillTheCacheFolderAndSaveTheCache() throws Exception {
		// A maxSize of 10 keeps either download from being evicted.
		AudioCacheService.putCacheMap("download.cache", new AudioCacheMap(10, null));
		service.selectCache("download.cache", false);
		download(baseUri + "/one.mp3");
		download(baseUri + "/two.ogg");
		// One run for each queued download, in the order they were requested.
		runDownloader();
		runDownloader();

		// The path comes from the service's map, so this also checks that the item was named and
		// that the file landed under that name.
		assertArrayEquals(new byte[100000], Files.readAllBytes(Paths.get(service.getCachePath(baseUri + "/one.mp3"))));
		assertEquals("ogg bytes", new String(Files.readAllBytes(Paths.get(service.getCachePath(baseUri + "/two.ogg"))),
				StandardCharsets.UTF_8));
		// The generated name keeps the URI's extension.
		assertTrue(service.getCachePath(baseUri + "/two.ogg").endsWith(".ogg"));
		assertEquals(baseUri + "/two.ogg",
				host.last(BROADCAST + "DOWNLOADED").getStringExtra("com.gartatix.sheeran.extra.FROM_URI"));

		// The last download saves the cache.
		final Intent saveIntent = Host.nextStarted(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, saveIntent).create().get().onHandleIntent(saveIntent);
		Host.idle();
		assertNotNull(host.last(BROADCAST + "SAVED"));

		// A second request for a URI already cached returns true and is answered with
		// ALREADY_IN_CACHE; an empty URI is refused with false.
		assertTrue(service.download(baseUri + "/one.mp3"));
		Host.idle();
		assertNotNull(host.last(BROADCAST + "ALREADY_IN_CACHE"));
		assertFalse(service.download(""));
		// Neither of the last two downloads holds the foreground notification.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswersAndMissingFilesAreErrors() {
		for (String path : new String[] { "/page.mp3", "/missing.mp3" }) {
			// Cleared for each path, so last only sees this iteration's broadcasts.
			host.received.clear();
			download(baseUri + path);
			runDownloader();

			assertNotNull(path, host.last(BROADCAST + "ERROR"));
			assertNull(path, host.last(BROADCAST + "DOWNLOADED"));
			// A rejected URI must leave neither a cached flag nor a file behind.
			assertFalse(service.isCached(baseUri + path));
			assertFalse(path, Files.exists(Paths.get(service.getCacheDirectory(), service.getItemName(baseUri + path))));
		}
	}

	@Test
	public void downloadForAnotherCacheFileIsSavedInThatFile() throws Exception {
		final String uri = baseUri + "/one.mp3";
		AudioCacheService.putCacheMap("first.cache", new AudioCacheMap(10, null));
		service.selectCache("first.cache", false);
		download(uri);
		// Read while first.cache is still selected, so the path comes from its map.
		final String path = service.getCachePath(uri);
		// The switch to second.cache happens after the request was queued but before the
		// downloader runs.
		AudioCacheService.putCacheMap("second.cache", new AudioCacheMap(10, null));
		service.selectCache("second.cache", false);
		// The updater then finds the first cache in its file, not in the registry.
		AudioCacheService.putCacheMap("first.cache", null);
		runDownloader();

		// With first.cache no longer selected, the finished download is expected to start
		// AudioCacheUpdater.
		final Intent intent = Host.nextStarted(AudioCacheUpdater.class);
		assertEquals("com.gartatix.sheeran.AudioCacheUpdater.action.SET_DOWNLOADED", intent.getAction());
		// first.cache is no longer registered, so the updater reads it from its file, or starts
		// empty when there is none.
		Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
		Host.idle();

		// A fresh map reads the file, so the check covers what was written, not anything held in
		// memory.
		final AudioCacheMap saved = new AudioCacheMap(10, null);
		try (InputStream in = service.openFileInput("first.cache")) {
			saved.readFrom(in);
		}
		assertTrue(saved.isCached(uri));
		// An equal path shows that the item kept the file name chosen at download time, in the
		// shared cache folder.
		assertEquals(path, saved.getCachePath(uri));
		// The selected second.cache never gained the item.
		assertFalse(service.hasItem(uri));
		assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra("com.gartatix.sheeran.extra.TO_PATH"));
	}

}
