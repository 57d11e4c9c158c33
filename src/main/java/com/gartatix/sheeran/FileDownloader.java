/*
 * Runs each download request on the IntentService worker thread, streaming the HTTP body into a
 * file and reporting every stage by local broadcast. A request goes from the existing-file check
 * to DOWNLOADING, then through the status and content-type checks, then into a copy loop that
 * sends throttled PROGRESS, and ends in exactly one DOWNLOADED or ERROR. createBroadcast copies
 * the identifying extras onto every broadcast so receivers can match it to its request, and a
 * failed transfer deletes the partial file.
 */
package com.gartatix.sheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local broadcasts. Each broadcast carries
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED carries all the request's extras.
 */
public class FileDownloader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Copies the three identifying extras, each null when the request lacks it.
	 */
	private Intent createBroadcast(String action, Intent request) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.sheeran.extra.FROM_URI", request.getStringExtra("com.gartatix.sheeran.extra.FROM_URI"));
		intent.putExtra("com.gartatix.sheeran.extra.TO_PATH", request.getStringExtra("com.gartatix.sheeran.extra.TO_PATH"));
		intent.putExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.gartatix.sheeran.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void broadcastDownloaded(Intent request) {
		final Intent intent = createBroadcast("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADED", request);
		// Adds every extra of the request, including OVERWRITE or ACCEPT_HEADER when set, so
		// receivers get back whatever the caller attached.
		intent.putExtras(request.getExtras());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String errorMessage) {
		final Intent intent = createBroadcast("com.gartatix.sheeran.FileDownloader.broadcast.ERROR", request);
		intent.putExtra("com.gartatix.sheeran.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null)
			return;
		final String fromUri = request.getStringExtra("com.gartatix.sheeran.extra.FROM_URI");
		final String toPath = request.getStringExtra("com.gartatix.sheeran.extra.TO_PATH");
		// TO_PATH must be set: new File with null throws NullPointerException before any
		// broadcast.
		final File file = new File(toPath);

		// Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
		if (!request.getBooleanExtra("com.gartatix.sheeran.extra.OVERWRITE", false) && file.exists()) {
			broadcastDownloaded(request);
			return;
		}

		// Sent before connecting, so receivers learn of the attempt even if the connection then
		// fails.
		broadcastManager.sendBroadcast(createBroadcast("com.gartatix.sheeran.FileDownloader.broadcast.DOWNLOADING", request));

		HttpURLConnection connection = null;
		try {
			// A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
			// ends in ERROR.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String acceptHeader = request.getStringExtra("com.gartatix.sheeran.extra.ACCEPT_HEADER");
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int responseCode = connection.getResponseCode();
			// Any status outside 200 to 299 is an error whose message is the code followed by the
			// server's reason phrase, such as 404 and its phrase.
			if (responseCode < 200 || responseCode >= 300) {
				broadcastError(request, responseCode + " " + connection.getResponseMessage());
				return;
			}
			// The content type is compared without its parameters, "text/html; charset=utf-8"
			// as "text/html".
			String contentType = connection.getContentType();
			// A missing header compares as "", which is rejected only if the list holds an empty
			// string.
			contentType = (contentType != null ? contentType.split(";")[0].trim() : "");
			final ArrayList<String> unacceptableMimeTypes =
					request.getStringArrayListExtra("com.gartatix.sheeran.extra.UNACCEPTABLE_MIME_TYPES");
			// The error message is the bare type, so an HTML answer fails with "text/html".
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType)) {
				broadcastError(request, contentType);
				return;
			}

			// -1 when the server sends no length; that -1 is passed on unchanged as TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS.
			long lastProgressTime = 0;
			final byte[] buffer = new byte[8192];
			// FileOutputStream creates or truncates the file, so an OVERWRITE request replaces it
			// from the start; the parent folder must already exist, or opening throws.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int count;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// At most a few progress broadcasts a second.
					if (System.currentTimeMillis() - lastProgressTime >= 250) {
						// Reached at most once per 250 ms: with chunks every 10 ms that is about
						// every 25th chunk, and the final count may never be sent as PROGRESS,
						// since DOWNLOADED follows instead.
						lastProgressTime = System.currentTimeMillis();
						final Intent intent = createBroadcast("com.gartatix.sheeran.FileDownloader.broadcast.PROGRESS", request);
						intent.putExtra("com.gartatix.sheeran.extra.PROGRESS_BYTES", progressBytes);
						intent.putExtra("com.gartatix.sheeran.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(intent);
					}
				}
			}
			// Reached only after both streams are closed, so the file is fully written when
			// DOWNLOADED goes out.
			broadcastDownloaded(request);
		} catch (IOException e) {
			// Removes whatever was written, so a later request without OVERWRITE does not mistake
			// a partial file for a finished one.
			file.delete();
			broadcastError(request, e.toString());
		} finally {
			// The early returns for a bad status or content type also pass through here and
			// release the connection.
			if (connection != null)
				connection.disconnect();
		}
	}

}
