/*
 * Handles one SET_DOWNLOADED request at a time on its worker thread, in the foreground with the
 * notification that AudioCacheSaver builds. It prefers the registered map, so its live users see
 * the change; otherwise it reads the file into a temporary map that is written back but never
 * registered. Setting the status calls that map's StatusListener, if there is one, before the file
 * is written. Every accepted request gets exactly one broadcast.
 */
package com.gartatix.sheeran;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.gartatix.sheeran.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read
 * from its file), saves that file and broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped with no broadcast.
		if (intent == null || !"com.gartatix.sheeran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.gartatix.sheeran.extra.KEY");
		final String path = intent.getStringExtra("com.gartatix.sheeran.extra.PATH");
		final Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is added before the outcome is known, so both SAVED and ERROR carry it.
		broadcastIntent.putExtra("com.gartatix.sheeran.extra.KEY", key);
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
			if (cacheMap == null) {
				// A file not written yet starts as an empty map.
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// A file that exists but cannot be read throws IOException to the outer catch,
				// which ends in ERROR.
				try (InputStream in = openFileInput(cacheFileName)) {
					cacheMap.readFrom(in);
				} catch (FileNotFoundException e) {
				}
			}
			// All maps share one cache folder, so the item keeps only the file's name.
			cacheMap.setItemPath(key, new File(path).getName());
			// Both the flag and a DOWNLOADED status are set, since isCached reads only the flag.
			// Example: PATH ".../audio/x.mp3" under KEY "u" leaves "u" named "x.mp3", downloaded,
			// with status DOWNLOADED.
			cacheMap.setItemFlag(key, true);
			cacheMap.setItemStatus(key, CacheStatus.DOWNLOADED);
			// Written here, not by AudioCacheSaver, because the saver writes only registered maps
			// and so could not save one read from the file.
			try (OutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE)) {
				cacheMap.writeTo(out);
			}
			// SAVED and its extras are set only after the write succeeds; an exception skips them,
			// so ERROR carries KEY alone.
			broadcastIntent.setAction("com.gartatix.sheeran.AudioCacheUpdater.broadcast.SAVED");
			broadcastIntent.putExtra("com.gartatix.sheeran.extra.PATH", path);
			broadcastIntent.putExtra("com.gartatix.sheeran.extra.AUTOPLAY",
					intent.getBooleanExtra("com.gartatix.sheeran.extra.AUTOPLAY", false));
			// Passed on as received, or null when the request had none.
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT");
			broadcastIntent.putExtra("com.gartatix.sheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.gartatix.sheeran.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
