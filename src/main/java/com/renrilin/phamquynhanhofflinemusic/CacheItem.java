/*
 * Serializable per-uri cache record with public mutable fields; a new item starts with an empty
 * path, not downloaded, status READY and progress 0.
 */
package com.renrilin.phamquynhanhofflinemusic;

import java.io.Serializable;

/**
 * The cache's record of one uri: where its file is, whether it is downloaded, and how far a
 * download has got.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	/**
	 * A fresh item for a uri the cache does not hold.
	 */
	public static CacheItem empty() {
		// Each call returns a new instance, so callers may change it freely.
		return new CacheItem();
	}
}
