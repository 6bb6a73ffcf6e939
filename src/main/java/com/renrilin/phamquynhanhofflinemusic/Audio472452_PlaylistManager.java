/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * steps such as LOADING then FRESH or STALE, and setStatus mirrors it into private shared
 * preferences so the static helpers can query it from any context. A successful load or expand
 * stores its result in the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * one of those (or setCurrentPlaylist) must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander through the
 * volatile fields.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Set by a cancel request on the main thread and read by the worker thread; nothing in this
	 * class clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	// Local broadcast manager used to send all results
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can reach the job in
	 * progress and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Ends with a dot so names can be appended; the preferences file name is this prefix with the
	 * dot trimmed off.
	 */
	private static final String PACKAGE_PREFIX = "com.renrilin.phamquynhanhofflinemusic.Audio472452.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * 86,400,000 ms, the max age a LOAD intent gets when it carries no max-age extra.
	 */
	private static final long A_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each intent and each service instance; it is the source playlist for
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");

	}

	/**
	 * The max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context packageContext, String filename){
		Intent intent = new Intent(Audio472452_PlaylistManager.ACTION_LOAD, null, packageContext, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or when the loader reports
	 * cancelled or failed. On cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if(loader != null){
				long loadStartMillisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()){
					// Example: with maxAgeMillisecs 86,400,000 and a playlist written two hours
					// earlier, the age is 7,200,000, so it is FRESH; a timestamp later than the
					// start gives a negative age and STALE.
					long playlistAge = loadStartMillisecs - loader.timestamp;
					// A non-positive maxAgeMillisecs accepts a playlist of any age
					if(maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)){
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}else{
						setStatus(PlaylistStatus.STALE);
					}
				}else if(loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}catch(FileNotFoundException e){
			// FileNotFoundException is a subclass of IOException, so it is caught first to report
			// NOT_FOUND rather than ERROR_LOADING.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}catch(IOException e){
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	static PlaylistStatus readStatus(ContextWrapper packageContext){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Trims the trailing dot, e.g. "...PlaylistManager." becomes "...PlaylistManager";
		// setStatus must use the same name.
		SharedPreferences statusPref = packageContext.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if(statusPref != null){
			if(statusPref.contains(STATUS_PREF_KEY)){
				String statusName = statusPref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Lets other classes build action and broadcast names that match the constants here.
	 */
	public static String getPackagePrefix(){
		return PACKAGE_PREFIX;
	}

	/**
	 * Supplies the playlist used by later EXPAND and SAVE requests without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/* 
	 * If "playlist" is NULL or "filename" is NULL or an empty string, or if writing the file fails, the status is set
	 * to ERROR_SAVING and an error intent is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so isSavingOrExpanding reports true and so cancel requests and
		// onDestroy leave the loader untouched.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the shared loader field. A cancel request in onStartCommand leaves it alone too.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(savedIntent);
		}catch(IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then stores the enum name with commit(), which writes
	 * synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus statusValue){
		status = statusValue;
		SharedPreferences statusPref = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if(statusPref != null){
			SharedPreferences.Editor editor = statusPref.edit();
			if(editor != null){
				editor.putString(STATUS_PREF_KEY, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_ERROR);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			savedIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper packageContext){
		return readStatus(packageContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper packageContext){
		PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContext){
		PlaylistStatus status = readStatus(packageContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this manager, so none can be sent before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skips the loader while SAVING so a write in progress is not marked cancelled; the
		// expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}


		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			String action = intent.getAction();
			Playlist playlist = null;
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit; createLoadIntent always sends 0, which
				// accepts any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY_IN_MILLISECS);

				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancellation requested while loading turns the result into a cancellation error
				if(cancelled == true){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null){
					if(playlist != null){
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlist;

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}else{
					// A null playlist covers not found, stale and failed loads; the status extra
					// tells receivers which one.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so the id and settings come from one playlist even
				// if the field changes.
				Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				// Each of the four ids must name a string array resource; 0 is only the default
				// when an extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename passes the empty-string test, so with the flag true
				// savePlaylist runs and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled == true){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}else{
					Resources resources = getResources();
					if(resources != null){
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if(expander != null){
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							// Carry the settings of the source playlist over to the expanded one
							expander.currentIndex = sourcePlaylist.currentIndex;
							expander.repeat = sourcePlaylist.repeat;
							expander.shuffle = sourcePlaylist.shuffle;
							expander.position = sourcePlaylist.position;

							// The expanded playlist keeps the source id and title, passed to the
							// expander's constructor.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrives during expand is reported before the result is used or
				// stored.
				if(expander != null){
					if(expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}

				if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);	

					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null){
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers reading getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}else if(ACTION_SAVE.equals(action)){
				// Needs currentPlaylist from an earlier LOAD, EXPAND or setCurrentPlaylist;
				// savePlaylist turns a null playlist into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}else if(ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job running now instead of waiting behind it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null && status != PlaylistStatus.SAVING)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
