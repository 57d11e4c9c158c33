/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's LoadStatus goes into a volatile field and into private SharedPreferences, so other
 * components can poll it through the static is… helpers. Loads go through a
 * Playlist.PlaylistLoader, and expansions append resource string arrays to the current playlist
 * through a Playlist.PlaylistExpander. Results go out as local broadcasts carrying a filename, a
 * playlist id or a status. The static currentPlaylist is shared: a successful load or expansion
 * replaces it, and save writes it. Cancel is acted on in onStartCommand so it can reach work
 * already running, and onCreate must run first because it sets broadcastManager.
 */
package com.gartatix.sheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588403354_6cd0e65642_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Loader and expander of the latest request, kept in fields so onStartCommand and onDestroy,
	 * running on the main thread, can mark them cancelled while onHandleIntent works.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Set only by an ACTION_CANCEL intent, and no shown path clears it, so it stays set for the
	 * life of this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last value passed to updateStatus, mirrored in SharedPreferences under "STATUS".
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audioplayer_1588403354_6cd0e65642_PlaylistManager() {
		super("Audioplayer_1588403354_6cd0e65642_PlaylistManager");
	}

	// self commands
	protected static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";

	protected static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
	protected static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
	protected static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

	/**
	 * Extras use a fixed prefix that differs from getKeyPrefix(), so they must be read through
	 * these constants rather than rebuilt from the prefix.
	 */
	protected static final String EXTRA_FILENAME = "com.gartatix.sheeran.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.gartatix.sheeran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.gartatix.sheeran.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.gartatix.sheeran.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartatix.sheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartatix.sheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartatix.sheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process see them.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";

	protected static final String EXTRA_STATUS = "com.gartatix.sheeran.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID =  "com.gartatix.sheeran.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1588403354_6cd0e65642_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	/**
	 * Returns null for a missing, unreadable, stale, cancelled or failed load. On cancel, or on a
	 * FAILED state without an exception, the status stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		try {

			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load( this, filename );

			if( !playlistLoader.isCancelled() &&
					playlistLoader.state != Playlist.PlaylistLoader.LoaderMode.FAILED ) {

				final long ageDiffMillisecs = now - playlistLoader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the diff exceeds the
				// limit and the load is STALE. A negative diff, meaning a timestamp in the future,
				// is also stale. Zero or a negative max age skips the check.
				if( maxAgeMillis > 0 && ( ageDiffMillisecs < 0 || ageDiffMillisecs > maxAgeMillis ) ) {

					updateStatus( LoadStatus.STALE );
					return playlist;
				}

				playlist = new Playlist( playlistLoader, this );
				updateStatus( LoadStatus.FRESH );

				// AudioService gets the playlist before onHandleIntent replaces currentPlaylist
				// and broadcasts.
				AudioService.onPlaylistLoaded( playlist );
			}

		}
		catch( FileNotFoundException e ) {
			updateStatus( LoadStatus.NOT_FOUND );
		}

		catch( IOException e ) {
			e.printStackTrace();

			updateStatus( LoadStatus.ERROR_LOADING );
		}

		return playlist;
	}


	/**
	 * Reads the same preferences file that persistStatus writes, so it works from any context even
	 * when no service instance exists. Returns UNKNOWN if no status was ever stored.
	 */
	static LoadStatus readStatus( ContextWrapper contextWrapper ) {

		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
						"com.gartatix.sheeran.Audioplayer_1588403354_6cd0e65642.PlaylistManager", Context.MODE_PRIVATE );

		if( sharedPreferences != null &&
				sharedPreferences.contains( "STATUS" ) )
			status =
					LoadStatus.valueOf( sharedPreferences.getString(
						"STATUS", LoadStatus.UNKNOWN.name() ) );

		return status;
	}


	public static String getKeyPrefix() {

		return "com.gartatix.sheeran.Audioplayer_1588403354_6cd0e65642.PlaylistManager.";
	}


	/**
	 * Installs the playlist that later ACTION_EXPAND and ACTION_SAVE requests operate on.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {

		currentPlaylist = playlist;
	}


	/**
	 * Needs a non-null playlist and a non-empty filename. Success ends as SAVED with a saved
	 * broadcast, while any failure, including bad input, ends as ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {

		if( playlist != null &&
				filename != null &&
				!"".equals(filename ) ) {

			updateStatus( LoadStatus.SAVING );

			// Stored in the field, but onDestroy leaves the loader alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader( playlist );

			try {
				playlistLoader.save( this, filename );

				updateStatus( LoadStatus.SAVED );
				broadcastPlaylistSaved( filename );

				return;
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}

		updateStatus( LoadStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}


	/**
	 * Every change is committed at once, so readStatus elsewhere sees it immediately.
	 */
	private void updateStatus( LoadStatus newStatus ) {

		status = newStatus;
		persistStatus( "STATUS", status );
	}


	private void broadcastPlaylistSaved( String filename ) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void persistStatus( String statusKey, LoadStatus status ) {

		SharedPreferences sharedPreferences =
				getSharedPreferences(
						"com.gartatix.sheeran.Audioplayer_1588403354_6cd0e65642.PlaylistManager", Context.MODE_PRIVATE );

		if( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if( editor != null ) {
				editor.putString( statusKey, status.name() );
				editor.commit();
			}
		}
	}


	/**
	 * EXTRA_STATUS carries the status set just before, which lets receivers tell the kinds of
	 * error apart.
	 */
	private void broadcastError( String filename, String currentPlaylistId ) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if( currentPlaylistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylistId );

		broadcastManager.sendBroadcast( broadcastIntent );
	}


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the field, so they need no service instance.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper ) {

		LoadStatus status = readStatus( contextWrapper );
		return status == LoadStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {

		LoadStatus status = readStatus( contextWrapper );
		return status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {

		LoadStatus status = readStatus( contextWrapper );
		return status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy() {

		// Once we persist any states to file we should leave the loading
		// to carry on.
		if( status != LoadStatus.SAVING ) {

			// Only a PENDING or RUNNING loader is cancelled, by setting its state directly,
			// whereas the expander is cancelled through cancel().
			if( playlistLoader != null )
				if( playlistLoader.state == Playlist.PlaylistLoader.LoaderMode.PENDING ||
						playlistLoader.state == Playlist.PlaylistLoader.LoaderMode.RUNNING )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}

		if( playlistExpander != null )
			if( playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
					playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING )
				playlistExpander.cancel();

		super.onDestroy();
	}


	/**
	 * ACTION_CANCEL reaches this method after onStartCommand has already acted on it, so that
	 * branch has nothing left to do.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {

		if( intent != null ) {

			final String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) ) {
				updateStatus( LoadStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// One-day default applies only when the extra is absent, and createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000 );

				if( filename == null || "".equals( filename ) ) {
					updateStatus( LoadStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

				// Checked after loading, so a playlist that finished loading is discarded if
				// cancel arrived meanwhile. A cancelled expander left over from an earlier request
				// in this instance also counts.
				if( cancelled ||
						( playlistLoader != null && playlistLoader.isCancelled() ) ||
						( playlistExpander != null && playlistExpander.isCancelled() ) ) {

					updateStatus( LoadStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				if( playlist != null ) {

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// Replaced before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

					broadcastManager.sendBroadcast( broadcastIntent );

					return;
				}

				// EXTRA_STATUS is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
				// failed or was cancelled without throwing.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

				broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );

				broadcastManager.sendBroadcast( broadcastIntent );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
					// Do nothing
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				updateStatus( LoadStatus.EXPANDING );

				Playlist playlist = null;
				// Local snapshot, so a setCurrentPlaylist call during the expansion does not
				// change what is expanded.
				Playlist currentPlaylist = Audioplayer_1588403354_6cd0e65642_PlaylistManager.currentPlaylist;

				if( currentPlaylist == null ) {
					updateStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				String oldPlaylistId = currentPlaylist.id;
				Resources resources;
				boolean saveAfterExpanding;

				// Missing resource ids default to 0.
				filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test, so a null name with the flag set still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals( filename );
				saveAfterExpanding = saveAfterExpanding &&
						intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if( cancelled ) {
					playlist = null;
					updateStatus( LoadStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.id );
				}
				else if( currentPlaylist != null && ( resources = getResources() ) != null ) {

					// The expander is seeded with the current id, title, index, shuffle, repeat
					// and position, so the built playlist carries the same playback state.
					playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );

					String[] files = resources.getStringArray( filesResId );
					String[] titles = resources.getStringArray( titlesResId );
					String[] descriptions = resources.getStringArray( descriptionsResId );
					String[] trackTypes = resources.getStringArray( trackTypesResId );
					playlistExpander.currentIndex = currentPlaylist.currentIndex;
					playlistExpander.shuffle = currentPlaylist.shuffle;
					playlistExpander.repeat = currentPlaylist.repeat;
					playlistExpander.position = currentPlaylist.position;

					playlist =
							playlistExpander
									.addTracks( files, titles, descriptions, trackTypes )
									.build();
				}

				// Cancel during the build discards the result and reports the old playlist id.
				if( playlistExpander != null &&	playlistExpander.isCancelled() ) {
					updateStatus( LoadStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylistId );
					return;
				}

				if( playlist != null ) {
					updateStatus( LoadStatus.EXPANDED );

					// Receives the expanded playlist, before the static is replaced below.
					AudioService.onPlaylistExpanded( playlist );

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					Audioplayer_1588403354_6cd0e65642_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

					broadcastManager.sendBroadcast( broadcastIntent );

					// Saving runs after the expanded broadcast, so listeners see EXPANDED before
					// SAVED or an error, and the status moves from EXPANDED to SAVING.
					if( saveAfterExpanding )
						savePlaylist( playlist, filename );
				}
				else {
					updateStatus( LoadStatus.ERROR_EXPANDING );
					broadcastError( null, oldPlaylistId );
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {

				// SAVING is set again inside savePlaylist, and a null currentPlaylist ends as
				// ERROR_SAVING.
				updateStatus( LoadStatus.SAVING );

				savePlaylist( Audioplayer_1588403354_6cd0e65642_PlaylistManager.currentPlaylist,
								intent.getStringExtra( EXTRA_FILENAME ) );
			}
		}
	}


	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so cancel flags the
	 * loader or expander already working instead of waiting behind it. The intent is still passed
	 * to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startID ) {

		if( intent != null ) {
			final String action = intent.getAction();

			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				if( playlistExpander != null )
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startID );
	}
		
	
}
