/*
 * Loads one cache file on IntentService's worker thread and hands the resulting map to
 * AudioCacheService. It then announces the outcome with a broadcast whose action is PREFIX
 * followed by LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME and registers its map under that name. Each
 * broadcast echoes the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * The only extra read here. When it is missing, filename is null.
	 */
	private static final String EXTRA_FILENAME = "com.renrilin.phamquynhanhofflinemusic.extra.FILENAME";
	private static final String PREFIX = "com.renrilin.phamquynhanhofflinemusic.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		// IntentService uses this name for its worker thread.
		super("AudioCacheLoader");
	}

	/**
	 * IntentService runs this on its single worker thread, one intent at a time, so two loads
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		try {
			// putCacheMap runs only after load has read the whole file. A failed load registers
			// nothing.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			AudioCacheSaver.broadcast(this, new Intent(PREFIX + "LOADED"), intent);
		} catch (FileNotFoundException e) {
			AudioCacheSaver.broadcast(this, new Intent(PREFIX + "FILE_NOT_FOUND"), intent);
		} catch (IOException e) {
			e.printStackTrace();
			AudioCacheSaver.broadcast(this, new Intent(PREFIX + "ERROR"), intent);
		}
	}
}
