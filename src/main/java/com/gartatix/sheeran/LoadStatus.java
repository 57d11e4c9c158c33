/*
 * Groups its constants by operation: loading, expanding, then saving, each with a running state
 * followed by its outcomes.
 */
package com.gartatix.sheeran;

/**
 * Progress of the playlist manager's load, expand and save requests, as kept in its shared
 * preferences.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
