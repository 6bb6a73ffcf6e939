/*
 * Runs as a foreground IntentService that applies one finished download to a cache file that may
 * not be in memory. It uses AudioCacheService's map for the file when there is one, else loads the
 * file, else starts an empty map when the file does not exist yet. It then sets downloaded, path
 * and status for the key, saves the map, and broadcasts SAVED or ERROR with the request's extras.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.renrilin.phamquynhanhofflinemusic.AudioCacheUpdater.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renrilin.phamquynhanhofflinemusic.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.renrilin.phamquynhanhofflinemusic.extra.KEY";
	private static final String EXTRA_PATH = "com.renrilin.phamquynhanhofflinemusic.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action, and restarts with a null intent, are dropped without any
		// broadcast.
		if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// Only a missing file gives a fresh map; any other read failure falls through
					// to the ERROR broadcast.
					map = new AudioCacheMap(null);
				}
			}
			map.setDownloaded(key, true);
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.save(this, filename);
			AudioCacheSaver.broadcast(this, new Intent(PREFIX + "broadcast.SAVED"), intent);
		} catch (IOException e) {
			e.printStackTrace();
			AudioCacheSaver.broadcast(this, new Intent(PREFIX + "broadcast.ERROR"), intent);
		}
	}
}
