/*
 * A mutable record with public fields and no locking of its own; a new item starts unnamed, with
 * value 0, READY and not downloaded.
 */
package com.gartatix.sheeran;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, a value the caller
 * sets, its status and whether its file has been downloaded.
 */
public class CacheItem {

	/**
	 * Cache files store these by name, so renaming a constant breaks reading older files.
	 */
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String name = "";
	public int value;
	public CacheStatus status = CacheStatus.READY;
	public boolean isDownloaded;

	/**
	 * A fresh item, not in any map, for callers that ask after an item that does not exist.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

}
