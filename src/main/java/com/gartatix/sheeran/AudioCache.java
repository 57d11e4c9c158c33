/*
 * Gives cache clients one callback, fired with an item's cache key and its new CacheStatus each
 * time that status is set.
 */
package com.gartatix.sheeran;

import com.gartatix.sheeran.CacheItem.CacheStatus;

/**
 * The audio cache as its clients see it; AudioCacheService implements it and reports each item's
 * status changes to a StatusListener.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged(String cacheKey, CacheStatus status);
	}

}
