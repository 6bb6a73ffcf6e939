/*
 * Declares the callback that AudioCacheMap.setStatus calls, with the key and the new status, after
 * storing that status.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Implemented by AudioCacheService. StatusListener hears each status change of a cache entry.
 */
public interface AudioCacheCallback {

	interface StatusListener {
		void updateStatus(String key, CacheItem.CacheStatus status);
	}
}
