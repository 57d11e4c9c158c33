/*
 * Keeps an in-memory audio cache map for the app and runs its slow work (downloading, loading,
 * saving, background updates) by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents. Each outcome comes back as a local broadcast, which one of four
 * inner receivers registered in onCreate turns into a change of cacheMap and an AudioCache
 * broadcast for the UI. Maps are shared with the other components through a static repository
 * keyed by cache file name, and a map is put there before the saver is started. Status changes
 * stamp lastChangeTime and finished saves stamp lastSaveTime; comparing the two decides whether
 * the cache still needs saving. Each started download raises activeDownloads and keeps the service
 * in the foreground. When the count falls back to zero, the current cache is saved and the
 * notification is removed.
 */
package com.gartatix.sheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.gartatix.sheeran.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor and setter below works on the current cacheMap and returns a neutral
 * default, or does nothing, when that map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Repository of maps by cache file name, shared by all instances through getCacheMap and
	 * putCacheMap. It stays null until the first put creates it. ConcurrentHashMap rejects null
	 * keys and values, which is why putCacheMap skips empty names and removes the entry instead of
	 * storing a null map.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Name of the file that backs cacheMap; empty means none is selected. It is sent as
	 * AUDIO_CACHE_FILENAME with each download so that results can be matched back to this cache.
	 */
	String currentFileName = "";

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Count of downloads that hold the foreground notification. It is raised only in
	 * startForegroundNotification and lowered by each matching result. It is clamped at zero, so
	 * an extra result can't drive it negative.
	 */
	private int activeDownloads;

	/**
	 * URIs whose download was started or reported as downloading and has not ended yet. The set is
	 * set back to null when it becomes empty, so every reader checks for null first. startDownload
	 * returns early for a URI found here, so the same URI is never downloaded twice at once.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Compared by isSaveNeeded. Example: a status change at 1000 while a save that started at 900
	 * is running leaves lastSaveTime at 900 once that save ends, so the cache still counts as
	 * changed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Name of the save in progress, or empty. startSaving ignores a second request for the same
	 * name, and the saver receiver acts only on results that match it.
	 */
	private String savingFileName;
	private long savingStartTime;
	/**
	 * Name of the load in progress, or empty. loadFile ignores a repeat request for it, and the
	 * loader receiver clears it once a result arrives.
	 */
	private String loadingFileName;
	/**
	 * A load that waits for the running save to end; the saver receiver starts it after any save
	 * result.
	 */
	private String pendingFileName = "";

	/**
	 * Called, when set, after each status broadcast, with the same key and status.
	 */
	private StatusListener externalStatusListener;


	/**
	 * Writes the current in-memory map under any given name, which need not be currentFileName.
	 */
	final void saveFile(final String cacheFileName) {
		startSaving(cacheFileName,cacheMap);
	}


	/**
	 * Makes cacheFileName the current cache. If no map is registered for that name, an empty map
	 * is created, registered and filled later by the loader; its LOADED broadcast then comes back
	 * through this method. A registered map is reused, with its callbacks pointed at this service.
	 * With merge, the items of the map in use are folded into it, so changes made while the file
	 * was loading are kept. currentFileName changes in both cases.
	 */
	final void selectCache(String cacheFileName, boolean merge) {
		AudioCacheMap selectedCacheMap = getCacheMap(cacheFileName);
		if (selectedCacheMap == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(),deleteCallback);
			cacheMap.statusListener = statusCallback;
			putCacheMap(cacheFileName, cacheMap);
			// The map is registered before the load starts.
			loadFile(cacheFileName);
		}
		else {
			selectedCacheMap.deleteCallback = deleteCallback;
			selectedCacheMap.statusListener = statusCallback;
			// The identity check skips merging a map into itself, which happens when the map this
			// method registered before loading is the one now loaded.
			if (merge && cacheMap != null && selectedCacheMap != cacheMap) {
				selectedCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = selectedCacheMap;
		}
		currentFileName = cacheFileName;
	}


	/**
	 * LocalBroadcastManager delivers only to receivers inside this app process. Listeners get the
	 * source URI and the local file path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartatix.sheeran.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent when a download is skipped because the file already exists on disk; cachePath goes
	 * under the same TO_PATH key as a finished download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String cachePath) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartatix.sheeran.extra.TO_PATH", cachePath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The path of the removed file travels under the TO_PATH key, the same key the download
	 * broadcasts use.
	 */
	final void broadcastDeleted(String fromUri, String fromPath) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartatix.sheeran.extra.TO_PATH", fromPath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Generic error with an empty FILE extra and no message, used when no URI or text is known.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Error tied to one URI, with a message that the UI can show.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.gartatix.sheeran.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Used for both cancelled loads and cancelled saves; FILENAME names the cache file.
	 */
	final void broadcastCancelled(String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Set as the statusListener of every map this service uses. Stamping lastChangeTime here makes
	 * isSaveNeeded true until a save that starts later has finished. The status is sent as its
	 * enum name.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String cacheKey, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.gartatix.sheeran.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.gartatix.sheeran.extra.STATUS",status.name());
			intent.putExtra("com.gartatix.sheeran.extra.FILE",cacheKey);
			broadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(cacheKey,status);
			}
		}
	};


	/**
	 * Turns map-driven deletions into a DELETED broadcast or an error message that names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String fromUri, String fromPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri,fromPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fromPath));
			}
		}
	};

	/**
	 * Created when the service object is built; onCreate attaches statusCallback, so status
	 * changes made before onCreate are not broadcast.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(),deleteCallback);


	/**
	 * @param cacheFileName Filename of cache map for which to retrieve
	 * @return AudioCacheMap object found in the repository, null if none found
	 */
	public static AudioCacheMap getCacheMap(String cacheFileName) {
		// Returns null for a null or empty name, and before any map has been put.
		return (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null
				? cacheMaps.get(cacheFileName) : null);
	}

	/**
	 * @param cacheFileName Filename of cache map for which to put
	 * @param cacheMap Instance of AudioCacheMap object to put in map. Can be null to clear cacheFileName entry.
	 */
	public static void putCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
		if (cacheFileName == null || cacheFileName.length() == 0)
			return;

		// The repository is created lazily on the first valid put.
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		// A null map removes the entry, because ConcurrentHashMap can't hold null values.
		if (cacheMap != null)
			cacheMaps.put(cacheFileName,cacheMap);
		else
			cacheMaps.remove(cacheFileName);
	}

	/**
	 * Marks the cache for cacheFileName as not found in the service's preferences
	 */
	private static void markNotFound(Context context, String cacheFileName) {
		// Records "notfound_" plus the name as true in this service's private preferences. apply()
		// writes them in the background. Null or empty names are ignored.
		if (cacheFileName == null || cacheFileName.length() <= 0)
			return;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + cacheFileName, true);
		editor.apply();
	}

	/**
	 * A strict comparison: equal timestamps mean nothing needs saving.
	 */
	private boolean isSaveNeeded() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The set is created on first use; adding the same URI twice leaves one entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * The builder is built once and then reused, so progress updates only change its text and bar.
	 * Its channel id "audio_cache" matches the channel made in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * AudioCacheSaver receives only the file name, so the map is registered under that name first.
	 * ContextCompat starts it as a foreground service on API 26 and later, and as a plain service
	 * before that. A request is dropped silently for an empty name, a null map, or a name that is
	 * already being saved.
	 */
	private void startSaving(String cacheFileName, AudioCacheMap cacheMap) {
		if (cacheFileName == null || cacheFileName.length() <= 0) return;
		if (cacheMap == null) return;
		if (cacheFileName.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.putCacheMap(cacheFileName, cacheMap);
		intent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		savingFileName = cacheFileName;
		// The start time, not the end time, later becomes lastSaveTime, so changes made during the
		// save still count as unsaved.
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}


	/**
	 * Starts AudioCacheLoader for the name unless that name is already loading. The result arrives
	 * later as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
	 */
	final void loadFile(String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() <= 0) return;
		if (cacheFileName.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		loadingFileName = cacheFileName;
		startService(intent);
		// A waiting load for this same file is no longer needed.
		if (cacheFileName.equals(pendingFileName))
			pendingFileName = "";
	}


	/**
	 * Does nothing when nothing has changed since the last save; an empty currentFileName is
	 * rejected by startSaving.
	 */
	private void saveCurrent() {
		if (isSaveNeeded())
			saveFile(currentFileName);
	}


	/**
	 * Each call counts one download. All calls share one notification id with the progress
	 * updates, so they all update a single notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * Handles FileDownloader broadcasts. An event changes cacheMap only when its
	 * AUDIO_CACHE_FILENAME is the current file, or when the current map already holds the URI.
	 */
	public final class FileDownloaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String intentCacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME");
			// A download started under another cache file is treated as foreign, even if the
			// current map holds the same URI.
			final boolean isCurrentCacheFile = (intentCacheFileName != null && intentCacheFileName.equals(currentFileName));

			if ("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A download reported here is marked and tracked as pending, then forwarded to
					// the UI as an AudioCache DOWNLOADING broadcast.
					if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.gartatix.sheeran.extra.TO_PATH");
						cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.gartatix.sheeran.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.gartatix.sheeran.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.gartatix.sheeran.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.gartatix.sheeran.extra.TO_PATH");
						// The flag is set before the status, then the autoplay PendingIntent fires
						// if one was sent.
						cacheMap.setItemFlag(fromUri,true);
						cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.gartatix.sheeran.extra.AUTOPLAY",false)) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URI is removed below, because isPendingDownload
						// would return false afterwards.
						boolean decrement = (isCurrentCacheFile || isPendingDownload(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri,toPath);
						// Example: two downloads set the count to 2. The first DOWNLOADED lowers
						// it to 1, and the second lowers it to 0, which saves the current cache
						// and removes the notification.
						if (decrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A result for another cache file is handed to AudioCacheUpdater as
					// SET_DOWNLOADED. All original extras, such as the autoplay ones, are copied,
					// then the file name, key and path are set.
					if (!isCurrentCacheFile) {
						final String toPath = intent.getStringExtra("com.gartatix.sheeran.extra.TO_PATH");
						if (intentCacheFileName == null || intentCacheFileName.isEmpty()
								|| fromUri == null || fromUri.isEmpty()
								|| toPath == null || toPath.isEmpty()) {
							// Without a file name, URI and path the updater has nothing to record,
							// so the broadcast is dropped.
							return;
						}
						else {
							final Intent setIntent = new Intent("com.gartatix.sheeran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								setIntent.putExtras(intent.getExtras());
							}
							setIntent.putExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME", intentCacheFileName);
							setIntent.putExtra("com.gartatix.sheeran.extra.KEY", fromUri);
							setIntent.putExtra("com.gartatix.sheeran.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
						}
					}
				}
				return;
			}

			// The notification text is the last path segment after '/' or, if there is none, after
			// '\\'. For example "/music/a/song.mp3" gives "song.mp3". Missing byte counts default
			// to 0.
			if ("com.gartatix.sheeran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
						final long progressBytes = intent.getLongExtra("com.gartatix.sheeran.extra.PROGRESS_BYTES",0);
						final long totalBytes = intent.getLongExtra("com.gartatix.sheeran.extra.TOTAL_BYTES",0);
						final String toPath = intent.getStringExtra("com.gartatix.sheeran.extra.TO_PATH");
						String title = "";
						if (toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if (pos < 0)
								pos = toPath.lastIndexOf('\\');
							title = (pos >= 0 ? toPath.substring(pos + 1) : toPath);
						}
						final Notification notification = getDownloadNotification()
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// A cancelled download releases its count just like a finished one, but nothing is
			// broadcast to the UI.
			if ("com.gartatix.sheeran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setItemStatus(fromUri, CacheStatus.CANCELLED);
						if (isCurrentCacheFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// The downloader's message is forwarded when present; otherwise a generic error is
			// sent. The count is then released as for a cancel.
			if ("com.gartatix.sheeran.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setItemStatus(fromUri, CacheStatus.ERROR);
						final String errorMessage = intent.getStringExtra("com.gartatix.sheeran.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.gartatix.sheeran.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.gartatix.sheeran.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.gartatix.sheeran.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if (isCurrentCacheFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}

		}

	}


	/**
	 * Acts only on results for the save named in savingFileName, so stale results for other names
	 * are ignored. Every outcome clears savingFileName, so the same name can be saved again, and
	 * then starts a waiting load.
	 */
	public final class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.gartatix.sheeran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					// Marks the cache as saved as of when the save started; a status change made
					// while it ran still counts as unsaved.
					lastSaveTime = savingStartTime;
					// Tells the UI that the file has been saved.
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.gartatix.sheeran.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			// A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
			// changed.
			if ("com.gartatix.sheeran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					broadcastCancelled(cacheFileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			// A failed save also leaves lastSaveTime unchanged.
			if ("com.gartatix.sheeran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A LOADED broadcast either merges another file into the
	 * current cache (MERGE_AND_DELETE) or selects the file that was loaded as current. Loads of
	 * other names are ignored.
	 */
	public final class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.gartatix.sheeran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.length() > 0) {
					// Set only when a merge really ran; otherwise the broadcast falls through to
					// the loadingFileName check below.
					boolean mergeAndDelete = false;
					if (intent.getBooleanExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE",false)) {
						// Merging happens only from a file other than the current one, and only
						// when a map for it is already registered; otherwise the broadcast is
						// ignored.
						if (cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
							// The map loaded from the other file takes in the current map's items
							// and becomes the current map. It is registered under currentFileName,
							// and the old file's entry, file on disk and preference are cleared.
							final AudioCacheMap loadedCacheMap = getCacheMap(cacheFileName);
							if (loadedCacheMap != null) {
								loadedCacheMap.deleteCallback = deleteCallback;
								loadedCacheMap.statusListener = statusCallback;
								if (loadedCacheMap != cacheMap && cacheMap != null) {
									loadedCacheMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedCacheMap;
								// Registering the merged map under the current name makes the next
								// save of currentFileName write the merged content.
								putCacheMap(currentFileName,cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final File cacheFile = getFileStreamPath(cacheFileName);
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// The deletion runs in the background and its result is not
									// used.
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.DeleteResultListener() {
												@Override
												public void onResult(boolean success) {

												}
											});
									deleteTask.execute(cacheFilePath);
								}
								markNotFound(AudioCacheService.this, cacheFileName);
								if (cacheFileName != null && cacheFileName.length() > 0  && cacheMaps != null)
									cacheMaps.remove(cacheFileName);
								mergeAndDelete = true;
							}
						}
						if (mergeAndDelete) {
							// Stamping a change makes isSaveNeeded true, so the merged content is
							// written by the next saveCurrent.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
							return;
						}
					}
					else if (cacheFileName.equals(currentFileName)) {
						// Picks up the map registered for this file and merges in the in-memory
						// map, so changes made while loading survive.
						selectCache(cacheFileName, true);
						if (cacheFileName.equals(pendingFileName))
							pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFileName);
						loadingFileName = "";
					}
					// A load that is neither merged nor current still ends, so the name can be
					// loaded again.
					if (cacheFileName.equals(loadingFileName))
						loadingFileName = "";
				}
				return;
			}

			// A missing merge source is only recorded in preferences. A missing file for the
			// tracked load is reported as an error and ends that load.
			if ("com.gartatix.sheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (intent.getBooleanExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE",false)) {
					markNotFound(AudioCacheService.this, cacheFileName);
					return;
				}
				if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}

			// Only the load being tracked is reported as cancelled and cleared.
			if ("com.gartatix.sheeran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
					broadcastCancelled(cacheFileName);
					loadingFileName = "";
				}
				return;
			}

			// Errors from merge loads are dropped; other errors end the tracked load and are
			// reported.
			if ("com.gartatix.sheeran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
				if (!intent.getBooleanExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE", false)) {
					if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
		}
	}



	/**
	 * Handles the outcome of SET_DOWNLOADED requests sent by FileDownloaderReceiver for other
	 * cache files. Only URIs still pending here lower activeDownloads.
	 */
	public final class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Autoplay fires first. DOWNLOADED is broadcast whether or not the URI was pending;
			// only a pending one also releases its count.
			if ("com.gartatix.sheeran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.gartatix.sheeran.extra.PATH");
					if (intent.getBooleanExtra("com.gartatix.sheeran.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri,toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}

			// A cancelled update releases the count for a pending URI and is not broadcast.
			if ("com.gartatix.sheeran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// A failed update releases the count like a cancel and sends no error.
			if ("com.gartatix.sheeran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}

		}
	}


	/**
	 * Creates the notification channel on API 26 and later: low importance, hidden on the lock
	 * screen, with no badge, lights or vibration. It prepares cacheMap and registers each receiver
	 * once for its actions.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel mChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// AudioCacheMap.placeholder is compared by identity and replaced by a real map.
		if (cacheMap == null || cacheMap == AudioCacheMap.placeholder) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(),deleteCallback);
		}
		cacheMap.statusListener = statusCallback;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.gartatix.sheeran.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.gartatix.sheeran.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.gartatix.sheeran.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartatix.sheeran.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// The save and load names reset with their receivers, so no result from before counts
			// as in progress.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartatix.sheeran.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartatix.sheeran.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.gartatix.sheeran.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}

	}


	/**
	 * The receivers are unregistered before saveCurrent, so the SAVED result of this last save is
	 * not received by this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The callbacks are then detached, because the map may stay in the static repository and
		// must not call back into a destroyed service.
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * Each branch returns START_NOT_STICKY, so the system does not recreate the service to
	 * redeliver a command. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is
	 * missing or empty. With ONLY_IF_CHANGED, a save runs only when isSaveNeeded is true. START
	 * and SET_ITEM return without doing anything else.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.gartatix.sheeran.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.gartatix.sheeran.AudioCache.action.SAVE_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				cacheFileName = currentFileName;
			}
			if (!intent.getBooleanExtra("com.gartatix.sheeran.extra.ONLY_IF_CHANGED",false) || isSaveNeeded())
				saveFile(cacheFileName);
			return START_NOT_STICKY;
		}
		if (action.equals("com.gartatix.sheeran.AudioCache.action.LOAD_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
				cacheFileName = currentFileName;
			}
			loadFile(cacheFileName);
			return START_NOT_STICKY;
		}
		if (action.equals("com.gartatix.sheeran.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		// The download result itself is ignored here; its outcome reaches listeners through
		// broadcasts.
		if (action.equals("com.gartatix.sheeran.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.gartatix.sheeran.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.gartatix.sheeran.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT");
			startDownload(fromUri,overwrite,autoplay,autoplayIntent);
		}
		if (action.equals("com.gartatix.sheeran.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
			deleteCacheFile(fromUri);
		}
		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	/**
	 * Each bind gets a new LocalBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}


	/**
	 * Returning true makes Android call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}



	/**
	 * Directory of the current map, or empty when there is no map.
	 */
	public final String getCacheDirectory() {
		return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
	}



	public final boolean isCached(String fromUri) {
		return (cacheMap != null
			? cacheMap.isCached(fromUri)
				: false);
	}



	public final boolean hasItem(String fromUri) {
		return (cacheMap != null
			? cacheMap.hasItem(fromUri)
				: false
		);
	}



	public final String getItemName(String fromUri) {
		return (cacheMap != null ? cacheMap.getItemName(fromUri) : "");
	}



	public final String getCachePath(String fromUri) {
		return (cacheMap != null ? cacheMap.getCachePath(fromUri) : "");
	}



	/**
	 * An empty CacheItem instead of null when there is no map.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		return (cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.empty());
	}



	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri,false,false,null);
	}



	/**
	 * Returns true when the download was started, was already pending, or was served from a file
	 * that already exists. It returns false when there is no map, the URI is null or empty, or
	 * there is no connection. A file listed as cached but missing from disk is downloaded again.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!overwrite && cacheMap.isCached(fromUri)) {
			final String cachePath = cacheMap.getCachePath(fromUri);
			File file = new File(cachePath);
			if (file.exists()) {
				// An existing file is reported as READY without any network access.
				cacheMap.setItemStatus(fromUri,CacheStatus.READY);
				broadcastAlreadyInCache(fromUri,cachePath);
				return true;
			}
		}

		if (!ConnectivityChecker.isConnected()) {
			return false;
		}

		// The item is marked QUEUED before any download work starts.
		cacheMap.setItemStatus(fromUri,CacheStatus.QUEUED);

		// The result of mkdirs is not checked; an existing directory makes it return false.
		File file = new File(cacheMap.getCacheDirectory());
		file.mkdirs();

		// The item's path is set before getCachePath builds TO_PATH below.
		final String itemFileName = cacheMap.generateFileName(fromUri);
		cacheMap.setItemPath(fromUri,itemFileName);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.gartatix.sheeran.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartatix.sheeran.extra.TO_PATH", cacheMap.getCachePath(fromUri));
		intent.putExtra("com.gartatix.sheeran.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.gartatix.sheeran.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.gartatix.sheeran.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader is always told not to overwrite, even when this call passed overwrite;
		// overwrite only affects the cache check above.
		intent.putExtra("com.gartatix.sheeran.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.gartatix.sheeran.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
		// Only a download that starts raises activeDownloads and enters the foreground; its
		// result lowers the count again.
		Notification notification = getDownloadNotification()
			.setContentText("")
			.build();
		// The foreground is entered before the downloader starts, and the URI counts as pending
		// only afterwards.
		startForegroundNotification(notification);
		startService(intent);
		addPendingDownload(fromUri);

		return true;
	}



	/**
	 * Returns true as soon as the item is known as cached, even when its path is empty or the
	 * deletion still runs in the background. The real outcome arrives later as a DELETED or error
	 * broadcast. Nothing is done, and false is returned, while ConnectivityChecker reports no
	 * connection.
	 */
	public final boolean deleteCacheFile(final String fromUri) {

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!ConnectivityChecker.isConnected()) {
			return false;
		}

		if (cacheMap.isCached(fromUri)) {
			final String cachePath = cacheMap.getCachePath(fromUri);
			if (cachePath != null && cachePath.length() > 0) {
				File file = new File(cachePath);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {
								@Override
								public void onResult(boolean success) {
									// Runs when the background task finishes, using whatever
									// cacheMap is current then, none after onDestroy.
									if (success) {
										setItemFlag(fromUri, false);
										setItemStatus(fromUri,CacheStatus.READY);
										broadcastDeleted(fromUri,cachePath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
									}
								}
							});
					deleteTask.execute(cachePath);
				}
				else {
					// A file that is already gone is only unflagged and set to READY, with no
					// DELETED broadcast.
					cacheMap.setItemFlag(fromUri, false);
					cacheMap.setItemStatus(fromUri,CacheStatus.READY);
				}
			}
			return true;
		}

		return false;
	}


	/**
	 * This setter, and the three below, does nothing when there is no current map.
	 */
	public final void setItemValue(String fromUri, int value) {
		if (cacheMap != null)
			cacheMap.setItemValue(fromUri,value);
	}


	public final void setItemStatus(String fromUri, CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setItemStatus(fromUri,status);
	}



	public final void setItemFlag(String fromUri, boolean isDownloaded) {
		if (cacheMap != null)
			cacheMap.setItemFlag(fromUri,isDownloaded);
	}



	public final void setItemValueAndStatus(String fromUri, int value, CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setItemValueAndStatus(fromUri,value,status);
	}



}
