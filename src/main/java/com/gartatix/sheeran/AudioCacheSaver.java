/*
 * Persists one registered map per request on the IntentService worker thread, looking it up by
 * file name, so the write sees the same object the map's users change. The foreground notification
 * is posted in onCreate, before any request is handled, and createNotification is shared with
 * AudioCacheUpdater. Each request with an intent yields exactly one broadcast.
 */
package com.gartatix.sheeran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name and
 * broadcasts SAVED, or ERROR, with FILENAME. Started with startForegroundService, so it runs in
 * the foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the services that write cache files.
	 */
	static Notification createNotification(Context context) {
		// Builds a new notification on every call, on the "audio_cache" channel, with its title
		// from the channel string resource and no timestamp.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Done in onCreate because a service started with startForegroundService must call
		// startForeground soon after it starts, or the system raises an error.
		startForeground(R.id.audio_cache_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String cacheFileName = intent.getStringExtra("com.gartatix.sheeran.extra.FILENAME");
		// The map is only looked up, never loaded: a name with nothing registered goes straight to
		// ERROR without touching the file.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
		// ERROR is the default and becomes SAVED only after writeTo returns, so a missing map and
		// a failed write are reported the same way.
		String action = "com.gartatix.sheeran.AudioCacheSaver.broadcast.ERROR";
		if (cacheMap != null) {
			// MODE_PRIVATE replaces the file's earlier contents instead of appending.
			try (OutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE)) {
				cacheMap.writeTo(out);
				action = "com.gartatix.sheeran.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gartatix.sheeran.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
