/*
 * Handles one load request at a time on the IntentService worker thread. The request's file name
 * picks the private app file, and its contents fill a fresh map. The map becomes visible to other
 * code through the service registry only after the whole read succeeds. Every request that carries
 * an intent ends in exactly one local broadcast, whose action names the outcome reached.
 */
package com.gartatix.sheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME,
 * echoing MERGE_AND_DELETE when the request had it.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
		// Starts as LOADED, and each catch overwrites it, so the single broadcast reports the one
		// outcome reached.
		String action = "com.gartatix.sheeran.AudioCacheLoader.broadcast.LOADED";
		// A new map for each request, with no delete callback: if reading puts more items than the
		// default size, the evicted ones have their files deleted with no report.
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = openFileInput(cacheFileName)) {
			cacheMap.readFrom(in);
			// Reached only after readFrom returns, so a read that throws leaves the registry
			// untouched for this name.
			AudioCacheService.putCacheMap(cacheFileName, cacheMap);
		} catch (FileNotFoundException e) {
			// A missing file is reported with its own action and no stack trace, apart from other
			// read failures.
			action = "com.gartatix.sheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.gartatix.sheeran.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		// Copied only when the request had it, so receivers can use hasExtra to tell an absent
		// flag from a false one.
		if (intent.hasExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE")) {
			broadcastIntent.putExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE",
					intent.getBooleanExtra("com.gartatix.sheeran.extra.MERGE_AND_DELETE", false));
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
