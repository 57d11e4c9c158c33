/*
 * Holds the latest playlist in a static volatile field, so the next reader on any thread sees it;
 * a loaded or an expanded playlist replaces it alike.
 */
package com.gartatix.sheeran;

/**
 * Stand-in for the player side of the app, which is not part of this code: its hooks keep the
 * playlist handed in as the one the player plays from. There is no playback engine.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

}
