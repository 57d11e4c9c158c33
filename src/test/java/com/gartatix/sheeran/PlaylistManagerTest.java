/*
 * Drives the playlist manager service synchronously: each request Intent goes straight to
 * onHandleIntent, Host.idle delivers its broadcasts, and handle returns the last one. Actions and
 * broadcasts are named by the manager's key prefix. The current playlist is static and shared with
 * AudioService.playlist, so setUp clears it before each test. The tests cover expanding from
 * resources, saving, loading back, the refusal of stale, missing, unreadable and unnamed files,
 * and cancellation.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = Audioplayer_1588403354_6cd0e65642_PlaylistManager.getKeyPrefix();

	private Host host;
	private Audioplayer_1588403354_6cd0e65642_PlaylistManager manager;

	@Before
	public void setUp() {
		host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.ERROR");
		// Created without an Intent, because requests are handed to onHandleIntent directly.
		manager = Robolectric.buildService(Audioplayer_1588403354_6cd0e65642_PlaylistManager.class).create().get();
		// The current playlist is static and would otherwise carry over from an earlier test.
		Audioplayer_1588403354_6cd0e65642_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent handle(Intent intent) {
		// Clearing first means the returned Intent belongs to this request; if there is no
		// broadcast at all, get(-1) throws.
		host.received.clear();
		manager.onHandleIntent(intent);
		Host.idle();
		return host.received.get(host.received.size() - 1);
	}

	private static Intent request(String action, String filename) {
		return new Intent(PREFIX + action).putExtra(
				Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void expandedAndSavedPlaylistLoadsBackFresh() {
		final Playlist playlist = new Playlist.PlaylistExpander("mix", "Morning").build();
		playlist.currentIndex = 2;
		playlist.shuffle = true;
		playlist.position = 4500;
		Audioplayer_1588403354_6cd0e65642_PlaylistManager.setCurrentPlaylist(playlist);

		// Files, descriptions and track types come from one framework string array and titles from
		// another; the checks below read the same arrays back to compare.
		final Intent expand = request("action.EXPAND", "mix.playlist")
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand).getAction());
		// EXPANDED arrives first and SAVED last, so expanding finishes before the save.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", host.received.get(0).getAction());
		// The manager's current playlist and AudioService.playlist end up as the same object.
		assertSame(Audioplayer_1588403354_6cd0e65642_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		final String[] files = manager.getResources().getStringArray(android.R.array.emailAddressTypes);
		final String[] titles = manager.getResources().getStringArray(android.R.array.phoneTypes);
		assertEquals(LoadStatus.SAVED, Audioplayer_1588403354_6cd0e65642_PlaylistManager.readStatus(manager));

		Audioplayer_1588403354_6cd0e65642_PlaylistManager.setCurrentPlaylist(null);
		// The load runs into an empty slot, so the result must come from the file.
		final Intent loaded = handle(Audioplayer_1588403354_6cd0e65642_PlaylistManager.createLoadIntent(manager, "mix.playlist"));

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("mix", loaded.getStringExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_PLAYLIST_ID));
		// A successful load reports FRESH in place of SAVED.
		assertEquals(LoadStatus.FRESH, Audioplayer_1588403354_6cd0e65642_PlaylistManager.readStatus(manager));
		final Playlist result = Audioplayer_1588403354_6cd0e65642_PlaylistManager.getCurrentPlaylist();
		assertSame(result, AudioService.playlist);
		assertEquals("Morning", result.title);
		assertEquals(2, result.currentIndex);
		assertTrue(result.shuffle);
		// repeat was never set, so it loads back false.
		assertFalse(result.repeat);
		assertEquals(4500, result.position);
		// There is one track per file entry, in array order, each keeping the file and title from
		// the same index.
		assertEquals(files.length, result.tracks.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], result.tracks.get(i).file);
			assertEquals(titles[i], result.tracks.get(i).title);
		}
	}

	@Test
	public void staleMissingUnreadableOrUnnamedFilesAreNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("old", "Old").build()).save(manager, "old.playlist");
		// Twenty milliseconds make the file older than the 10 ms maximum age below.
		Thread.sleep(20);
		final Intent stale = handle(request("action.LOAD", "old.playlist")
				.putExtra(Audioplayer_1588403354_6cd0e65642_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", status(stale));

		assertEquals("NOT_FOUND", status(handle(request("action.LOAD", "none.playlist"))));

		try (OutputStream out = manager.openFileOutput("broken.playlist", 0)) {
			// The loader cannot read these three bytes as a playlist, so the load gives
			// ERROR_LOADING.
			out.write(new byte[] { 1, 2, 3 });
		}
		assertEquals("ERROR_LOADING", status(handle(request("action.LOAD", "broken.playlist"))));

		final Intent unnamed = handle(request("action.LOAD", ""));
		// An empty name is reported on ERROR rather than PLAYLIST_NOT_LOADED, with the same
		// ERROR_LOADING status.
		assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", status(unnamed));
		// None of the failed loads sets a current playlist.
		assertNull(Audioplayer_1588403354_6cd0e65642_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandOrSaveWithoutAPlaylistIsAnError() {
		// setUp left no current playlist, so both requests fail and no file is written.
		assertEquals("ERROR_EXPANDING", status(handle(request("action.EXPAND", "x.playlist"))));
		assertEquals("ERROR_SAVING", status(handle(request("action.SAVE", "x.playlist"))));
		assertFalse(manager.getFileStreamPath("x.playlist").exists());
	}

	@Test
	public void cancelWinsOverASuccessfulLoad() throws Exception {
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "Title").build()).save(manager, "any.playlist");
		// CANCEL arrives through onStartCommand before the load runs, and the load then reports
		// CANCELLED_LOADING on ERROR even though the file exists.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

		final Intent cancelled = handle(request("action.LOAD", "any.playlist"));
		assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_LOADING", status(cancelled));
	}

}
