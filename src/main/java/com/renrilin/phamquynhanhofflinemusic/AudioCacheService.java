/*
 * Keeps an in-memory map of audio cache items (status, local path, downloaded flag) for one named
 * cache file at a time, and runs loading, saving, downloading and cross-file updates by starting
 * separate services and listening for their local broadcasts. Work arrives either as start intents
 * routed by onStartCommand or as direct calls from clients bound through LocalBinder. Four inner
 * receivers take the worker results, update cacheMap, and rebroadcast service-level actions to the
 * rest of the app. The static cacheMaps registry hands maps to the saver by filename and keeps
 * them across cache switches. savingFilename, loadingFilename, pendingDownloads and
 * activeDownloads are shared state between the request methods and the receivers; when
 * activeDownloads drops to zero, unsaved changes are saved and the foreground notification is
 * removed.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final accessors delegate to cacheMap and return neutral defaults (false, empty
 * string, an empty item) once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {
	
	/**
	 * Registry of cache maps keyed by cache filename, shared by every instance because it is
	 * static. putCacheMap creates it on first use, so it stays null until something is registered,
	 * and readers check for that.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Name of the cache file that cacheMap belongs to; an empty string means none has been chosen
	 * yet. SAVE and LOAD requests fall back to it, and downloads are tagged with it so receivers
	 * can tell whether a result belongs to the current map.
	 */
	private String currentFile = "";
	
	/**
	 * Filename of the save in flight, or empty when idle. startSaver skips a second save of the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	
	/**
	 * Filename of the load in flight, or empty when idle; loadFile skips a repeat load of the same
	 * name, and the loader receiver matches results against it.
	 */
	private String loadingFilename;
	
	/**
	 * A filename to load once the running save ends. The saver receiver loads and clears it on
	 * saved, cancelled or error, and a direct load of that same name also clears it.
	 */
	private String queuedFilename = "";

	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Turns map removal results into broadcasts: success sends DELETED with the name and path,
	 * failure sends ERROR with a message naming the path. It is given to each new map and
	 * re-attached to maps taken from the registry.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
		public void onRemoval(String filename, String path, boolean success) {
			if (success) broadcastDeleted(filename, path);
			else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Set at construction, so the service has a map before onCreate runs; onDestroy sets it to
	 * null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
	
	private AudioCacheCallback.StatusListener externalListener;
	
	/**
	 * Each status change stamps lastChangedTime, which makes hasUnsavedChanges true until the next
	 * completed save. It then sends STATUS_CHANGE carrying the enum name and the item key, and
	 * forwards the change to externalListener when one is set.
	 */
	private AudioCacheCallback.StatusListener statusBroadcaster = new AudioCacheCallback.StatusListener() {
		public void updateStatus(String key, CacheItem.CacheStatus status) {
			lastChangedTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(broadcastIntent);
          	if (externalListener != null) externalListener.updateStatus(key, status);
		}
	};
	
	private NotificationManager notificationManager;
	
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Number of downloads handed to FileDownloader and not yet finished. download increments it;
	 * completion, cancel and error results decrement it and clamp it at zero, and reaching zero
	 * saves changes and leaves the foreground state.
	 */
	private int activeDownloads;

	/**
	 * URIs whose download has started and not yet ended. The set is created on first add and reset
	 * to null when it empties, so every reader must handle null. download returns early for a URI
	 * in this set, so the same URI is not started twice at once.
	 */
	private Set<String> pendingDownloads;
	 
	/**
	 * Wall-clock milliseconds. Both start at 0, so a fresh service reports no unsaved changes
	 * until the first status change or completed load.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	
	/**
	 * App-local broadcaster used both to receive worker results and to send this service's
	 * broadcasts. It is assigned in onCreate, so the broadcast helpers rely on onCreate having
	 * run.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name a channel; this creates the "audio_cache" channel
        // that getNotificationBuilder uses. It is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        final NotificationChannel channel = new NotificationChannel("audio_cache", 
					                                        getString(R.string.audio_manager_notification_channel),
					                                        NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    channel.setShowBadge(false);
		    channel.enableLights(false);
		    channel.enableVibration(false);
	    	notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance, so that status changes and
        // listeners never attach to the shared one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        	cacheMap = new AudioCacheMap(removalListener);
        }
        // Attaching the broadcaster here makes every later status change on the map reach
        // STATUS_CHANGE listeners and advance lastChangedTime.
        cacheMap.statusListener = statusBroadcaster;
        
        // Each receiver is registered only while its field is null, so running onCreate again does
        // not register it twice. The filters list CATEGORY_DEFAULT because an intent that carries
        // categories only matches a filter that lists all of them.
        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter(ACTION_DOWNLOADER_DOWNLOADED);
	        filter.addAction(ACTION_DOWNLOADER_DOWNLOADING);
	        filter.addAction(ACTION_DOWNLOADER_PROGRESS);
	        filter.addAction(ACTION_DOWNLOADER_CANCELLED);
	        filter.addAction(ACTION_DOWNLOADER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	broadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
        }
        if (saverReceiver == null) {
        	IntentFilter filter = new IntentFilter(ACTION_SAVER_SAVED);
	        filter.addAction(ACTION_SAVER_CANCELLED);
	        filter.addAction(ACTION_SAVER_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null) {
        		broadcastManager.registerReceiver(saverReceiver, filter);
        		// Sets the idle marker, so startSaver's comparison runs against an empty name
        		// instead of null.
        		savingFilename = "";
        	}
        }
        if (loaderReceiver == null) {
        	IntentFilter filter = new IntentFilter(ACTION_LOAD_COMPLETED);
	        filter.addAction(ACTION_FILE_NOT_FOUND);
	        filter.addAction(ACTION_LOAD_CANCELLED);
	        filter.addAction(ACTION_LOAD_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if (loaderReceiver != null) {
        		broadcastManager.registerReceiver(loaderReceiver, filter);
        		loadingFilename = "";
        	}
        }
        if (updaterReceiver == null) {
        	IntentFilter filter = new IntentFilter(ACTION_UPDATE_SAVED);
	        filter.addAction(ACTION_UPDATE_CANCELLED);
	        filter.addAction(ACTION_UPDATE_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	if (updaterReceiver != null) {
        		broadcastManager.registerReceiver(updaterReceiver, filter);
        	}
        }
	}
	
	/**
	 * In-process clients get this instance through the binder and call the public methods
	 * directly, without using start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
	    // Return the interface
	    return new LocalBinder<AudioCacheService>(this);
	}
	
	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind
	 * again.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_START does no work of its own; delivering it just creates the service, so
		// onCreate registers the receivers.
		if (action.equals(ACTION_START) == false) {
			if (action.equals(ACTION_SAVE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty or missing filename falls back to currentFile. For example, SAVE with
				// no extra while currentFile is "a.cache" saves "a.cache"; when both are empty,
				// startSaver's empty-name check makes it a no-op.
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
					filename = currentFile;
				}
				// With ONLY_IF_CHANGED set, the save happens only when a change is newer than the
				// last completed save; without it, the save always goes to startSaver and its
				// guards.
				if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
					saveCacheFile(filename);
				}
			} else if (action.equals(ACTION_LOAD)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Same fallback as SAVE; loadFile then skips the request if that name is empty or
				// is already loading.
				if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
					filename = currentFile;
				}
				loadFile(filename);
			} else if (action.equals(ACTION_SET_ITEM)) {
			} else if (action.equals(ACTION_DOWNLOAD)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
				// The optional PendingIntent travels with the download and is sent when the file
				// arrives, if autoplay is true.
				download(uri, overwrite, autoplay, autoPlayIntent);
			} else if (action.equals(ACTION_DELETE)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				deleteCache(uri);
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start requests are pending.
		return START_NOT_STICKY;
		
	}
	
	@Override
    public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
    public void onDestroy() {
		// Receivers are unregistered first, so worker results arriving during teardown no longer
		// touch this instance's state.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) { 
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared below, because startSaver skips a null map and the
		// pending changes would not be written.
		saveIfChanged();
		// The map may still sit in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * A null map removes the entry, since ConcurrentHashMap rejects null values; a null or empty
	 * key is ignored.
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty key, before anything has been registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(key);
		}
		return null;
	}
	
	/**
	 * With no registered map for the name, a fresh empty map becomes current, is registered, and a
	 * disk load is started; the loader result is later matched against currentFile, which is set
	 * at the end. With a registered map, that map gets this service's listeners and, when
	 * statusChanged is true, first takes in the current map's entries through mergeFrom. For
	 * example, switching from an unnamed map with two items to a registered "b" carries both items
	 * into "b".
	 */
	private void setCurrentFile(String filename, boolean statusChanged) {
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(removalListener);
			cacheMap.statusListener = statusBroadcaster;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newMap.removalListener = removalListener;
			newMap.statusListener = statusBroadcaster;
			if (statusChanged && cacheMap != null && newMap != cacheMap) {				
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFile = filename;
	}
	
	/**
	 * Intent extra keys shared with the worker services and with receivers of this service's
	 * broadcasts.
	 */
	private static final String EXTRA_FROM_URI = "com.renrilin.phamquynhanhofflinemusic.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.renrilin.phamquynhanhofflinemusic.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.renrilin.phamquynhanhofflinemusic.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.renrilin.phamquynhanhofflinemusic.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.renrilin.phamquynhanhofflinemusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renrilin.phamquynhanhofflinemusic.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renrilin.phamquynhanhofflinemusic.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renrilin.phamquynhanhofflinemusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renrilin.phamquynhanhofflinemusic.extra.KEY";
    private static final String EXTRA_PATH = "com.renrilin.phamquynhanhofflinemusic.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.renrilin.phamquynhanhofflinemusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.renrilin.phamquynhanhofflinemusic.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renrilin.phamquynhanhofflinemusic.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Actions accepted by onStartCommand.
	 */
	private static final String ACTION_START = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.START";
    private static final String ACTION_SAVE = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.renrilin.phamquynhanhofflinemusic.AudioCache.action.DELETE";

	/**
	 * Actions this service broadcasts locally to the rest of the app.
	 */
	private static final String ACTION_STATUS_CHANGE = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.STATUS_CHANGE";
	private static final String ACTION_SAVED = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.SAVED";
	private static final String ACTION_LOADED = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.LOADED";
	private static final String ACTION_DOWNLOADING = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.DOWNLOADED";
	private static final String ACTION_ALREADY_IN_CACHE = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String ACTION_DELETED = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.DELETED";
	private static final String ACTION_CANCELLED = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.renrilin.phamquynhanhofflinemusic.AudioCache.broadcast.ERROR";

	/**
	 * Result actions from FileDownloader, handled by FileDownloaderReceiver; the cancel action
	 * below goes the other way, to FileDownloader.
	 */
	private static final String ACTION_DOWNLOADER_DOWNLOADED = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOADER_DOWNLOADING = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADER_PROGRESS = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_DOWNLOADER_CANCELLED = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOADER_ERROR = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.broadcast.ERROR";
	private static final String ACTION_CANCEL_DOWNLOAD = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.action.CANCEL";

	/**
	 * Result actions from AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, each handled by
	 * the matching inner receiver; SET_DOWNLOADED is the request sent to the updater.
	 */
	private static final String ACTION_SAVER_SAVED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_SAVER_CANCELLED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheSaver.broadcast.CANCELLED";
	private static final String ACTION_SAVER_ERROR = "com.renrilin.phamquynhanhofflinemusic.AudioCacheSaver.broadcast.ERROR";

	private static final String ACTION_LOAD_COMPLETED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.renrilin.phamquynhanhofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_LOAD_CANCELLED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheLoader.broadcast.CANCELLED";
	private static final String ACTION_LOAD_ERROR = "com.renrilin.phamquynhanhofflinemusic.AudioCacheLoader.broadcast.ERROR";

	private static final String ACTION_UPDATE_SAVED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_UPDATE_CANCELLED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String ACTION_UPDATE_ERROR = "com.renrilin.phamquynhanhofflinemusic.AudioCacheUpdater.broadcast.ERROR";
	private static final String ACTION_SET_DOWNLOADED = "com.renrilin.phamquynhanhofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED";
	
	private static final String EXTRA_STATUS = "com.renrilin.phamquynhanhofflinemusic.extra.STATUS";
	private static final String EXTRA_FILE = "com.renrilin.phamquynhanhofflinemusic.extra.FILE";
	
	private static final String EXTRA_ERROR_MESSAGE = "com.renrilin.phamquynhanhofflinemusic.extra.ERROR_MESSAGE";
	private static final String EXTRA_TO_PATH = "com.renrilin.phamquynhanhofflinemusic.extra.TO_PATH";
	
	private static final String EXTRA_TOTAL_BYTES= "com.renrilin.phamquynhanhofflinemusic.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.renrilin.phamquynhanhofflinemusic.extra.PROGRESS_BYTES";

	/**
	 * Checks whether the cache for the current file has changed since the previous save.
	 */
	private boolean hasUnsavedChanges() {
		// For example, a change at t=200 after a save that completed at t=150 gives true; a save
		// completing at t=250 makes it false again.
		return lastChangedTime > lastSavedTime;
	}
			
	/**
	 * Saves the current cache file if it has changed.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// Always writes under currentFile, and goes through startSaver's guards for an empty
			// name, a null map and a save already running.
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * One builder is shared by every download notification, so progress updates rewrite the same
	 * notification instead of creating new ones. The channel id matches the one created in
	 * onCreate, and only the first post alerts.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		        .setContentTitle(getString(R.string.status_downloading))
		        .setCategory(NotificationCompat.CATEGORY_SERVICE)
		        .setSmallIcon(android.R.drawable.stat_sys_download)
		        .setTicker("")
		        .setOnlyAlertOnce(true)
		        .setOngoing(true)
		        .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Saves the current cache under the specified cache file name.
	 *
	 * @param filename The name of the cache file to save.
	 */
	private void saveCacheFile(String filename) {
		// Subject to startSaver's guards: nothing happens for an empty name, a null map, or a name
		// that is already being saved.
		startSaver(filename, cacheMap);
	}
	
	private void addPending(String key) {
		// Created on first use; the receivers set it back to null when it empties.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	
	/**
	 * Writes a "notfound_<filename>" flag into the service's private preferences, and
	 * startMergeAndDelete reads it to skip that file from then on. apply() writes to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) { 
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private void startSaver(String filename, AudioCacheMap map) {
    	// The equality check means a second request for the file already being saved is dropped,
    	// not queued.
    	if (filename != null && filename.length() > 0 && map != null && filename.equals(savingFilename) == false) {
	        Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the filename before the saver starts, because the intent
			// carries only the name.
			putCacheMap(filename, map);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        savingFilename = filename;
	        // ContextCompat starts it with startForegroundService on API 26 and later, and with
	        // startService on earlier versions.
	        ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }
	
	final void loadFile(String filename) {
    	// Skips an empty name or a repeat of the load already in flight. The result comes back
    	// through AudioCacheLoaderReceiver.
    	if (filename != null && filename.length() > 0 && filename.equals(loadingFilename) == false) {
	        Intent intent = new Intent(this, AudioCacheLoader.class);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        loadingFilename = filename;
	        startService(intent);
	        // A direct load of the queued name makes the load that would follow the save
	        // unnecessary.
	        if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

	final boolean isPending(String key) {
		// Safe to call with a null set or a null key; both give false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The first argument is sent as the source URI extra, not as a cache filename.
	 */
	final void broadcastDownloaded(String filename, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, filename);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String filename, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, filename);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends an ERROR with an empty file extra and no message, for failures where the service has
	 * nothing more specific to report.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastErrorMessage(String filename, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Acts only when the reported filename equals savingFilename, so results for an earlier or
	 * unrelated save are ignored. Every outcome resets savingFilename, which lets the next save of
	 * that name start, and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (ACTION_SAVER_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename)) {
            		// The save counts as complete at the time of the broadcast, so
            		// hasUnsavedChanges stays false until a later status change advances
            		// lastChangedTime.
            		lastSavedTime = System.currentTimeMillis();
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(ACTION_SAVED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
        			savingFilename = "";
    				if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
    				}
    			}
        	} else if (ACTION_SAVER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename)) {
    				broadcastCancelled(filename);
        			savingFilename = "";
    				if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
    				}
    			}
        	} else if (ACTION_SAVER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename)) {
    				broadcastError();
        			savingFilename = "";
    				if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
    				}
        		}
        	}
    	}
	}

	/**
	 * Handles two kinds of load: ordinary loads of the current file and merge-and-delete loads
	 * started by startMergeAndDelete, told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (ACTION_LOAD_COMPLETED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
		    			// A merge of the file that is already current is ignored.
		    			if (filename.length() > 0 && filename.equals(currentFile) == false) {
		    				AudioCacheMap mapFrom = getCacheMap(filename);
		    				// The loaded map is looked up in the registry by its filename; without
		    				// an entry, the result is dropped.
		    				if (mapFrom != null) {
		    					// Merge cache map
		    					if (mapFrom != null) {
		    						mapFrom.removalListener = removalListener;
		    						mapFrom.statusListener = statusBroadcaster;
		    						// The current entries are merged into the loaded map, and that
		    						// map then becomes current and is registered under
		    						// currentFile. For example, merging "old" while "new" is
		    						// current leaves one map holding both sets of entries, to be
		    						// saved later as "new".
		    						if (mapFrom != cacheMap && cacheMap != null) {
				    					mapFrom.mergeFrom(cacheMap);
		    						}
		    						cacheMap = mapFrom;
		    						putCacheMap(currentFile, cacheMap);
		    					}
	    						// The merged source file is deleted from the app's private files
	    						// directory; the delete result is not checked.
	    						File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
							    if (file.exists()) {
						    		FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										public void onResult(boolean success) {
										}			    			
						    		});
				    				task.execute(path);
								    		
							    }
		    					// Flagging the source as not found and dropping its registry entry
		    					// keeps it from being merged a second time.
		    					markNotFound(AudioCacheService.this, filename);
		    					if (filename != null && filename.length() > 0 && cacheMaps != null) {
		    						cacheMaps.remove(filename);
		    					}
		    		            // Stamping a change makes the merged map count as unsaved, so the
		    		            // next save-if-changed writes it.
		    		            lastChangedTime = System.currentTimeMillis();
			    				broadcastLoaded(filename);
		    				}
		    			}
        			} else {
						// An ordinary load is applied only if its file is still current; results
						// for a file the user has since left are ignored. setCurrentFile with true
						// adopts the loaded map and merges in items gathered in memory while the
						// load ran.
						if (filename.equals(currentFile)) {
		                    setCurrentFile(filename, true);
		                    if (filename.equals(queuedFilename)) queuedFilename = "";
	                        lastChangedTime = System.currentTimeMillis();
			                broadcastLoaded(filename);
	    	                loadingFilename = "";
		                }
					}
				}
            } else if (ACTION_LOAD_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Only the load being tracked reports a cancel; anything else is stale.
    			if (filename != null && filename.equals(loadingFilename)) {
            		broadcastCancelled(filename);
	                loadingFilename = "";
    			}
            } else if (ACTION_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge, a missing file is recorded so it is not tried again; for an
				// ordinary load it is reported as an error if it matches the tracked load.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
        			if (filename != null && filename.equals(loadingFilename)) {
        				broadcastError();
	                    loadingFilename = "";
        			}
				}
            } else if (ACTION_LOAD_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are dropped without a broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == false) {
        			if (filename != null && filename.equals(loadingFilename)) {
        				broadcastError();
	                    loadingFilename = "";
        			}
				}
            }
        }
	}

	public final boolean enqueueDownload(String uri) {
		// Same as download without overwrite, autoplay or a callback intent.
		return download(uri, false, false, null);
	}

	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// A URI that is already downloading counts as success, so repeat requests do not start a
		// second transfer.
		if (isPending(uri)) {
			return true;
		}
		
    	if (cacheMap != null && uri != null && uri.length() > 0) {
    		// Unless overwrite is set, an item marked downloaded whose file still exists is
    		// reported as already cached; if the file has gone, the code falls through to download
    		// it again.
    		if (!overwrite && cacheMap.isDownloaded(uri)) {
    			String path = cacheMap.getPath(uri);
    			File file = new File(path);
    			if (file.exists()) {
    				// Already in cache
		            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		            broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		            broadcastManager.sendBroadcast(broadcastIntent);
					return true;
    			}
    		}
	    	// Returns false when there is no network, when cacheMap is null, or when the URI is
	    	// empty; nothing is queued in those cases.
	    	if (ConnectivityChecker.isAvailable()) {
	    		Notification notification = getNotificationBuilder()
	    		            .setContentText("")
	    		            .build();

	    		// Only a download that is handed to the downloader is counted and brings up the
	    		// foreground notification.
	    		activeDownloads++;

	    		// Each call posts the same notification id, so several downloads share one
	    		// foreground notification.
	    		startForeground(R.id.audio_download_notification, notification);

	            // QUEUED is set before the downloader starts, and cancelDownload relies on it to
	            // allow cancelling.
	            cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
	    		String dirPath = cacheMap.getDirectory();
	    		File dirFile = new File(dirPath);
	    		// The mkdirs result is ignored; when the directory already exists, the call
	    		// changes nothing.
	    		dirFile.mkdirs();
	    		String toPath = cacheMap.createPath(uri);
	    		// The path is stored in the item before the intent is built, and the intent reads
	    		// it back from the map.
	    		cacheMap.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file, so results arriving after a cache
                // switch can still be routed to the right map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                // The downloader is always told not to overwrite; the overwrite argument only
                // bypasses the cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
				// Marked pending after the start request, so the early return at the top catches
				// later duplicates.
				addPending(uri);
				return true;
    		}
    	}
		return false;
	}

	public final void cancelDownload(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {            
			CacheItem.CacheStatus status = cacheMap.getStatus(uri);
			// Only cancel if downloading or queued
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}
	
	public final boolean deleteCache(final String uri) {
		// Deletion also requires connectivity, and only applies to items marked downloaded;
		// otherwise it returns false.
		if (cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isAvailable() == true) {
			if (cacheMap.isDownloaded(uri)) {
				final String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
				    File file = new File(path);
				    if (file.exists()) {
						// The file is deleted on a background task. On success the item goes back
						// to not downloaded and READY, and DELETED is broadcast; on failure an
						// ERROR names the path.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							public void onResult(boolean success) {
				        		if (success) {
									cacheMap.setDownloaded(uri, false);
	 					            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
	 					            broadcastDeleted(uri, path);
				        		} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
				        		}
							}			    			
						});
						task.execute(path);
				    } else {
						// When the file is already gone, the item is reset at once and nothing is
						// broadcast.
						cacheMap.setDownloaded(uri, false);
 		            	cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
				    }
				}
				// True means deletion was started or the item was reset; it does not wait for the
				// delete task to finish.
				return true;
			}
		}
		return false;
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) return cacheMap.getItem(key);
		// Returns an empty item rather than null, so callers need no null check after teardown.
		return CacheItem.empty();
	}

	public final boolean hasEntry(String key) {
		if (cacheMap != null) return cacheMap.contains(key);
		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cacheMap != null) return cacheMap.isDownloaded(key);
		return false;
	}

	public final String getCachePath(String key) {
		if (cacheMap != null) return cacheMap.getPath(key);
		return "";
	}
	
	public final void updateProgress(String key, int progress) {
		if (cacheMap != null) cacheMap.setProgress(key, progress);
	}

	public final void updateStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}

    public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
	}
	
	/**
	 * Switches to the cache file with the specified filename,
	 * saving the current cache first and loading the new one
	 * in the background if it is not already in memory.
	 * 
	 * @param filename The filename for the cache file to load.
	 */
    public final void switchCache(String filename) {
    	// filename must be non-null. Cases: same as currentFile does nothing; no current name
    	// merges the unnamed in-memory items into the target; otherwise the current map is
    	// registered and saved, then the target is adopted without merging. For example, from "a"
    	// to "b", "a" is saved and "b" comes from the registry or from disk.
    	if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile) == false) {
					if (currentFile != null && currentFile.length() > 0) {
						// Save current cache
						AudioCacheService.putCacheMap(currentFile, cacheMap);
						saveCacheFile(currentFile);
					} else {
						// Merge into new cache
						setCurrentFile(filename, true);
						return;
					}
				} else {
					return;
				}
			}
			// Also reached when cacheMap is null, in which case nothing is saved or merged.
			setCurrentFile(filename, false);
    	}
    }
    
    /**
     * Loads another cache file so that its entries can be merged into the current one and the file
     * then deleted; the work finishes in AudioCacheLoaderReceiver.
     */
    public final void startMergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			// Skips files already flagged by markNotFound and the current file itself.
			if (!notFound && filename.equals(currentFile) == false) {
		        Intent intent = new Intent(this, AudioCacheLoader.class);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
    }

    /**
     * Handles results from AudioCacheUpdater, which records a finished download into a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
 		
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (ACTION_UPDATE_SAVED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
    			if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
	                // Sends the caller's autoplay intent; if its creator has cancelled it, the
	                // exception is ignored.
	                if (autoplay) {
	    				PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
	    				if (autoplayIntent != null) {
	    					try {
	    						autoplayIntent.send();
	    					} catch(PendingIntent.CanceledException e) {
	    					}
	    				}
	    			}
					// The downloader receiver may already have cleared this key from the pending
					// set, in which case only the DOWNLOADED broadcast is sent and the count is
					// left alone.
					if (isPending(key)) {
				        if (pendingDownloads != null) {
				        	pendingDownloads.remove(key);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
				        }
						broadcastDownloaded(key, path);
						// Update active download count
				        activeDownloads--;
				        // When the last active download ends, unsaved changes are written and the
				        // notification is removed along with the foreground state.
				        if (activeDownloads <= 0) {
				        	activeDownloads = 0;
				        	saveIfChanged();
							stopForeground(true);
				        }
					} else {
						broadcastDownloaded(key, path);
					}
				}
 	        } else if (ACTION_UPDATE_CANCELLED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
		        // Cancelled and failed updates change the count only for keys still pending, so
		        // one download is never counted down twice.
		        if (key != null && key.length() > 0 && isPending(key)) {
			        if (pendingDownloads != null) {
			        	pendingDownloads.remove(key);
			        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
			        }
		        	// Update active download count
		        	activeDownloads--;
			        if (activeDownloads <= 0) {
			        	activeDownloads = 0;
			        	saveIfChanged();
						stopForeground(true);
			        }
	        	}
 	        } else if (ACTION_UPDATE_ERROR.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
		        if (key != null && key.length() > 0 && isPending(key)) {
			        if (pendingDownloads != null) {
			        	pendingDownloads.remove(key);
			        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
			        }
		        	// Update active download count
		        	activeDownloads--;
			        if (activeDownloads <= 0) {
			        	activeDownloads = 0;
			        	saveIfChanged();
						stopForeground(true);
			        }
	        	}
        	}
    	}		
    }

    /**
     * Every branch accepts a result only if it is tagged with the current cache file or its URI is
     * in the current map. Results for other cache files go to AudioCacheUpdater on completion.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    		boolean isCurrent = (filename != null && filename.equals(currentFile));
    		// Also adds the URI to the pending set, so a download started by another path is
    		// tracked and its end is counted.
    		if (ACTION_DOWNLOADER_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
	    			String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
		            addPending(fromUri);
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(ACTION_DOWNLOADING);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		            broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		}
    		if (ACTION_DOWNLOADER_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0) {
    				// Updates the current map when the download belongs to it or the map already
    				// holds the URI.
    				if (isCurrent || cacheMap.contains(fromUri)) {
		    			String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		    			cacheMap.setDownloaded(fromUri, true);
			            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
			            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
		    				PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		    				if (autoplayIntent != null) {
		    					try {
		    						autoplayIntent.send();
		    					} catch(PendingIntent.CanceledException e) {
		    					}
		    				}
		    			}
			            // Must be read before the URI leaves the pending set, because isPending
			            // would then return false.
			            boolean countStatus = isCurrent || isPending(fromUri);
				        if (pendingDownloads != null) {
				        	pendingDownloads.remove(fromUri);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
				        }
						broadcastDownloaded(fromUri, toPath);

						// Update active download count
						if (countStatus) {
				        	activeDownloads--;
					        if (activeDownloads <= 0) {
					        	activeDownloads = 0;
					        	saveIfChanged();
								stopForeground(true);
					        }
						}
    				}
    				// For a download tagged with another cache file, the updater is started to
    				// record it in that file's map. All downloader extras are copied first, then
    				// the key, path and filename are set.
    				if (isCurrent == false) {
		                // Update the cache map of the cache file the download belongs to
		                String path = intent.getStringExtra(EXTRA_TO_PATH);
		                if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0
		                		&& path != null && path.length() > 0) {
	                        Intent updateIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
			            	if (intent != null) updateIntent.putExtras(intent.getExtras());
			            	updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
			                updateIntent.putExtra(EXTRA_KEY, fromUri);
			                updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
		                }
					}
    			}
    		} else if (ACTION_DOWNLOADER_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0 &&  (isCurrent || cacheMap.contains(fromUri))) {
    				// Missing extras default to 0.
    				long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
	    			long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
	    			String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	    			if (toPath == null) toPath = "";
	    			else {
	    				// Only the last path segment is shown, e.g. "/files/cache/song.mp3"
	    				// becomes "song.mp3"; a backslash is tried only when there is no slash,
	    				// and a name with neither is shown whole.
	    				int index = toPath.lastIndexOf('/');
	    				if (index < 0) {
	    					index = toPath.lastIndexOf('\\');
	    				}
	    				if (index >= 0) {
	    					toPath = toPath.substring(index + 1);
	    				}
	    			}
	    			// setProgress takes ints, so the byte counts are cast; totals above
	    			// Integer.MAX_VALUE wrap.
	    			Notification notification = getNotificationBuilder()
		            	.setContentText(toPath)
		                .setProgress((int)total, (int)progress, false)
		                .build();
		            // Posting under the same id as startForeground updates the foreground
		            // notification in place.
		            notificationManager.notify(R.id.audio_download_notification, notification);
    			}
    		} else if (ACTION_DOWNLOADER_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0 &&  (isCurrent || cacheMap.contains(fromUri))) {
	        		// The status is set for any accepted result; the counter drops only for the
	        		// current file or a pending URI.
	        		cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
	        		if (isCurrent || isPending(fromUri)) {
				        if (pendingDownloads != null) {
				        	pendingDownloads.remove(fromUri);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
				        }
			        	// Update active download count
			        	activeDownloads--;
				        if (activeDownloads <= 0) {
				        	activeDownloads = 0;
				        	saveIfChanged();
							stopForeground(true);
				        }
					}
    			}
        	} else if (ACTION_DOWNLOADER_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
	        		// A message from the downloader is passed on without a file extra; without a
	        		// message the generic error is sent.
	        		cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
	        		String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	        		if (errorMessage != null && errorMessage.length() > 0) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(ACTION_ERROR);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		} else {
	        			broadcastError();
	        		}
	        		// Same rule as for cancel: the counter drops only for the current file or a
	        		// pending URI, and reaching zero saves changes and leaves the foreground
	        		// state.
	        		if (isCurrent || isPending(fromUri)) {
				        if (pendingDownloads != null) {
				        	pendingDownloads.remove(fromUri);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
				        }
			        	// Update active download count
			        	activeDownloads--;
				        if (activeDownloads <= 0) {
				        	activeDownloads = 0;
				        	saveIfChanged();
							stopForeground(true);
				        }
					}
				}
        	}
    	}		
    }
}
