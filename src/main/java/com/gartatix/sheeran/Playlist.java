/*
 * Holds one playlist whose id, title and track list are fixed, while its playback fields stay
 * mutable. PlaylistLoader copies a playlist or reads one from a private file, and the Playlist
 * constructor taking a loader snapshots its fields. PlaylistExpander gathers tracks from arrays,
 * and build takes the same kind of snapshot. Both builders keep a volatile state and check for
 * cancellation inside their loops, so another thread can stop a long read or expansion between
 * tracks.
 */
package com.gartatix.sheeran;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and title, the playback state (current track, shuffle, repeat, position in
 * the current track) and its tracks. Built by a PlaylistLoader from a file or by a
 * PlaylistExpander from string arrays.
 */
public class Playlist {

	/**
	 * Immutable; PlaylistLoader writes and reads its four strings in this order.
	 */
	public static final class Track {

		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track( String file, String title, String description, String trackType ) {

			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String title;
	public int currentIndex;
	public boolean shuffle;
	public boolean repeat;
	public long position;
	public final List<Track> tracks;

	private Playlist( String id, String title, int currentIndex, boolean shuffle, boolean repeat,
			long position, List<Track> tracks ) {

		this.id = id;
		this.title = title;
		this.currentIndex = currentIndex;
		this.shuffle = shuffle;
		this.repeat = repeat;
		this.position = position;
		// The list is copied and wrapped, so later changes to a builder's list do not reach this
		// playlist, and callers cannot modify it.
		this.tracks = Collections.unmodifiableList( new ArrayList<Track>( tracks ) );
	}

	/**
	 * The playlist that the loader has read.
	 */
	Playlist( PlaylistLoader loader, Context context ) {

		// Takes the loader's fields as they stand, so a cancelled load gives a playlist holding
		// only the tracks read before cancellation.
		this( loader.id, loader.title, loader.currentIndex, loader.shuffle, loader.repeat,
				loader.position, loader.tracks );
	}


	/**
	 * Reads and writes a playlist in the app's file of the given name: the time of writing, then
	 * the playlist's fields and tracks.
	 */
	public static final class PlaylistLoader {

		enum LoaderMode {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED
		}

		/**
		 * Set to CANCELLED from the main thread while load or save runs on another.
		 */
		volatile LoaderMode state = LoaderMode.PENDING;

		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		long timestamp;

		private String id = "";
		private String title = "";
		private int currentIndex;
		private boolean shuffle;
		private boolean repeat;
		private long position;
		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistLoader() {
		}

		/**
		 * Copies the playlist's fields so that save can write them; the timestamp stays 0 until
		 * save sets it.
		 */
		PlaylistLoader( Playlist playlist ) {

			id = playlist.id;
			title = playlist.title;
			currentIndex = playlist.currentIndex;
			shuffle = playlist.shuffle;
			repeat = playlist.repeat;
			position = playlist.position;
			tracks.addAll( playlist.tracks );
		}

		boolean isCancelled() {

			return state == LoaderMode.CANCELLED;
		}

		/**
		 * Stops reading tracks when cancelled. A missing file throws FileNotFoundException, an
		 * unreadable one IOException, and both leave the state FAILED.
		 */
		void load( Context context, String filename ) throws FileNotFoundException, IOException {

			// Set before the file is opened, so a missing file also passes through RUNNING to
			// FAILED.
			state = LoaderMode.RUNNING;
			try( DataInputStream in = new DataInputStream(
					new BufferedInputStream( context.openFileInput( filename ) ) ) ) {

				// Fields are read in exactly the order save writes them; a change to either method
				// must be mirrored in the other.
				timestamp = in.readLong();
				id = in.readUTF();
				title = in.readUTF();
				currentIndex = in.readInt();
				shuffle = in.readBoolean();
				repeat = in.readBoolean();
				position = in.readLong();
				// Cancellation is checked before each track, so a cancelled load ends with a
				// partial list and its state left CANCELLED, not FAILED; a file that ends early
				// throws EOFException.
				for( int count = in.readInt() ; count > 0 && !isCancelled() ; count-- )
					tracks.add( new Track( in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF() ) );
			}
			catch( IOException e ) {
				state = LoaderMode.FAILED;
				// Rethrown unchanged, so callers can still tell FileNotFoundException from other
				// read errors.
				throw e;
			}
		}

		void save( Context context, String filename ) throws IOException {

			state = LoaderMode.RUNNING;
			// Taken before the write, so it marks the start of the save, and it stays on the
			// loader even if the write fails.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any earlier file of this name; the buffered stream is flushed
			// when try-with-resources closes it.
			try( DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream( context.openFileOutput( filename, Context.MODE_PRIVATE ) ) ) ) {

				out.writeLong( timestamp );
				out.writeUTF( id );
				out.writeUTF( title );
				out.writeInt( currentIndex );
				out.writeBoolean( shuffle );
				out.writeBoolean( repeat );
				out.writeLong( position );
				// The count goes before the tracks so that load knows how many to read.
				out.writeInt( tracks.size() );
				for( Track track : tracks ) {
					out.writeUTF( track.file );
					out.writeUTF( track.title );
					out.writeUTF( track.description );
					out.writeUTF( track.trackType );
				}
			}
			catch( IOException e ) {
				state = LoaderMode.FAILED;
				throw e;
			}
		}
	}


	/**
	 * Builds a playlist with the given id and title from parallel string arrays, one track per
	 * file; a shorter titles, descriptions or track types array leaves the rest empty.
	 */
	public static final class PlaylistExpander {

		enum ExpanderState {
			PENDING,
			RUNNING
		}

		/**
		 * Only addTracks changes it, to RUNNING; cancellation lives in the separate cancelled
		 * flag.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;

		/**
		 * Volatile, so a cancel from another thread is seen by an addTracks loop already running.
		 */
		private volatile boolean cancelled;

		private final String id;
		private final String title;
		/**
		 * Package-visible so callers can set the playback state before build; the fields start at
		 * 0 and false.
		 */
		int currentIndex;
		boolean shuffle;
		boolean repeat;
		long position;
		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistExpander( String id, String title ) {

			this.id = id;
			this.title = title;
		}

		private static String itemAt( String[] array, int index ) {

			// Example: titles {"A"} with three files gives "A", "", ""; a null array throws
			// NullPointerException.
			return ( index < array.length ? array[ index ] : "" );
		}

		/**
		 * Stops adding tracks once cancelled.
		 */
		PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] trackTypes ) {

			state = ExpanderState.RUNNING;
			// Each call appends to the tracks already gathered, so several calls build one list;
			// after cancel, later calls add nothing.
			for( int i = 0 ; i < files.length && !isCancelled() ; ++i )
				tracks.add( new Track( files[ i ], itemAt( titles, i ), itemAt( descriptions, i ),
						itemAt( trackTypes, i ) ) );
			return this;
		}

		Playlist build() {

			// Can be called any number of times, and each call snapshots the tracks gathered so
			// far.
			return new Playlist( id, title, currentIndex, shuffle, repeat, position, tracks );
		}

		boolean isCancelled() {

			return cancelled;
		}

		void cancel() {

			cancelled = true;
		}
	}

}
