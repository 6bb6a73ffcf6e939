/*
 * Saves a cache map in the background as a foreground IntentService: onCreate posts the
 * notification, then onHandleIntent takes FILENAME, asks AudioCacheService for that map and writes
 * it. The outcome goes out as a local SAVED or ERROR broadcast that carries the request's extras,
 * so receivers can tell which file it was about. enterForeground and broadcast are static so that
 * AudioCacheUpdater and FileDownloader reuse the same notification and the same broadcast path.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.renrilin.phamquynhanhofflinemusic.extra.FILENAME";
	private static final String BROADCAST_SAVED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.renrilin.phamquynhanhofflinemusic.AudioCacheSaver.broadcast.ERROR";

	/** Apart from AudioCacheService's download notification, which this must not replace. */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * AudioCacheService starts the saver and the updater with startForegroundService, so they
	 * must go to the foreground.
	 */
	static void enterForeground(Service service) {
		// Called from onCreate, before any intent is handled, so the service is in the foreground
		// from its start.
		service.startForeground(NOTIFICATION_ID,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(service.getString(R.string.app_name))
						.build());
	}

	/**
	 * Sends the broadcast with the request's extras added.
	 */
	static void broadcast(Service service, Intent broadcastIntent, Intent request) {
		broadcastIntent.putExtras(request);
		// With this category on every broadcast, a receiver's filter must list CATEGORY_DEFAULT or
		// it will not match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			// A missing map is turned into an IOException so that it takes the same ERROR
			// broadcast path as a failed write.
			if (map == null) throw new IOException("No cache map for " + filename);
			map.save(this, filename);
			broadcast(this, new Intent(BROADCAST_SAVED), intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(this, new Intent(BROADCAST_ERROR), intent);
		}
	}
}
