/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the most recently used end, and eviction takes the oldest. Services mark items with
 * setItemPath, setItemFlag and setItemStatus while downloads run. writeTo and readFrom move the
 * whole map to and from a file, and mergeFrom folds another map's records in. The setters create
 * items on demand, so any write to an unknown URI adds it and may evict another.
 */
package com.gartatix.sheeran;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.gartatix.sheeran.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI, least recently used first. Beyond maxSize items the least recently used
 * one is dropped and its file deleted, and the outcome goes to deleteCallback. Its own methods
 * are synchronized, since savers and loaders read it on their worker threads.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleteResult(String fromUri, String fromPath, boolean success);
	}

	/**
	 * Shared stand-in for "no map of its own yet"; a service replaces it before use.
	 */
	static final AudioCacheMap placeholder = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

	/**
	 * Told of every setItemStatus call after the map's lock is released; null means nobody is
	 * told.
	 */
	AudioCache.StatusListener statusListener;
	/**
	 * Receives only evictions that found a file to delete; when null, the file is still deleted
	 * but nothing is reported.
	 */
	DeleteCallback deleteCallback;

	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The true access-order flag makes every get count as use, so reads such as isCached and
		// getItemName reorder entries too; containsKey in hasItem does not.
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				// Called after each put, but size can pass maxSize only after a new key: with
				// maxSize 10, the eleventh distinct URI evicts the least recently used entry.
				if (size() <= maxSize)
					return false;
				final CacheItem item = eldest.getValue();
				final File file = new File(getCacheDirectory(), item.name);
				// An empty name means the item never had a file; the length check also keeps new
				// File(folder, "") from naming the cache folder itself for deletion.
				if (item.name.length() > 0 && file.exists()) {
					final boolean success = file.delete();
					if (AudioCacheMap.this.deleteCallback != null)
						AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), success);
				}
				// The entry is dropped whether or not a file existed or its delete succeeded.
				return true;
			}
		};
	}

	/**
	 * The app's cache folder on external storage, which needs no Context to find.
	 */
	public final String getCacheDirectory() {
		// Rebuilt from the storage root on every call; nothing here creates the folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.gartatix.sheeran/cache/audio";
	}

	/**
	 * Every caller already holds this map's lock. Putting a new item can evict the least recently
	 * used entry and delete its file.
	 */
	private CacheItem getOrCreate(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized boolean isCached(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An item that exists but whose download flag was never set counts as not cached.
		return (item != null && item.isDownloaded);
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized String getItemName(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An unknown URI yields an empty name, which getCachePath turns into an empty path.
		return (item != null ? item.name : "");
	}

	/**
	 * The cache folder joined with the item's name, or "" for an item with no name.
	 */
	public synchronized String getCachePath(String fromUri) {
		final String name = getItemName(fromUri);
		return (name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "");
	}

	public synchronized CacheItem getCacheItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// A known URI returns the map's own item, not a copy; an unknown one gets a fresh item
		// that is never stored, so changing it does not affect the map.
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 * A new file name for the URI, keeping the extension of its last path segment.
	 */
	public String generateFileName(String fromUri) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		// Reads no map state, so it takes no lock. For ".../two.ogg" the extension is "ogg",
		// giving a random UUID plus ".ogg"; a URI with no extension gets the bare UUID.
		return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
	}

	public synchronized void setItemPath(String fromUri, String name) {
		getOrCreate(fromUri).name = name;
	}

	public synchronized void setItemFlag(String fromUri, boolean isDownloaded) {
		getOrCreate(fromUri).isDownloaded = isDownloaded;
	}

	public synchronized void setItemValue(String fromUri, int value) {
		getOrCreate(fromUri).value = value;
	}

	/**
	 * Only the write is locked; the listener runs after the lock is released, so a slow listener
	 * does not hold up other threads using this map.
	 */
	public void setItemStatus(String fromUri, CacheStatus status) {
		synchronized (this) {
			getOrCreate(fromUri).status = status;
		}
		if (statusListener != null)
			statusListener.onStatusChanged(fromUri, status);
	}

	/**
	 * The two setters lock separately, so another thread can see the new value before the new
	 * status.
	 */
	public void setItemValueAndStatus(String fromUri, int value, CacheStatus status) {
		setItemValue(fromUri, value);
		setItemStatus(fromUri, status);
	}

	/**
	 * Copies the other map's items into this one, over items of the same URI. An item of the
	 * other map with no file name, whose status alone was set, keeps this map's file name and
	 * downloaded flag.
	 */
	public void mergeFrom(AudioCacheMap other) {
		final List<Map.Entry<String,CacheItem>> otherItems;
		// The other map's entries are copied under its lock alone, and this map is locked only
		// afterwards, so the two locks are never held together and two maps merging into each
		// other cannot deadlock.
		synchronized (other) {
			otherItems = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String,CacheItem> entry : otherItems) {
				// Entries are visited in the other map's order, least recently used first, so they
				// land at the newest end here in that order; if this map's limit is smaller, the
				// earliest of them can be evicted again.
				final CacheItem item = getOrCreate(entry.getKey());
				// Example: the other map has name "" and status QUEUED for a URI that this map has
				// as "a.mp3", downloaded; the result keeps "a.mp3" and true but takes QUEUED and
				// the other map's value.
				if (entry.getValue().name.length() > 0) {
					item.name = entry.getValue().name;
					item.isDownloaded = entry.getValue().isDownloaded;
				}
				item.value = entry.getValue().value;
				item.status = entry.getValue().status;
			}
		}
	}

	/**
	 * The cache file format: the item count, then URI, name, value, status and downloaded flag of
	 * each item, least recently used first.
	 */
	public synchronized void writeTo(OutputStream outputStream) throws IOException {
		final DataOutputStream out = new DataOutputStream(outputStream);
		// The count comes first so that readFrom knows how many records follow; writeUTF accepts
		// at most 65535 encoded bytes per string.
		out.writeInt(items.size());
		// Iterating entrySet does not reorder an access-ordered map, so the file lists items least
		// recently used first.
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.name);
			out.writeInt(item.value);
			// The status is stored by its constant name, so renaming or removing a CacheStatus
			// constant makes files written earlier unreadable.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.isDownloaded);
		}
		// Flushed but not closed, so the caller still owns the stream.
		out.flush();
	}

	/**
	 * Reads what writeTo writes, replacing items of the same URI.
	 */
	public synchronized void readFrom(InputStream inputStream) throws IOException {
		final DataInputStream in = new DataInputStream(inputStream);
		// A count of zero or less reads nothing more. A stream that ends early throws
		// EOFException, and the records read before that stay in the map.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = new CacheItem();
			final String fromUri = in.readUTF();
			item.name = in.readUTF();
			item.value = in.readInt();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.isDownloaded = in.readBoolean();
			// Putting records in file order rebuilds the recency order. More records than maxSize
			// evict the earliest ones read and delete their files.
			items.put(fromUri, item);
		}
	}

}
