/*
 * Runs playlist work on a background queue: loading a playlist from a file, expanding the current
 * playlist with tracks read from string-array resources, and saving it back to a file. Each
 * request arrives as an Intent whose action is built from getActionPrefix() and is handled in
 * onHandleIntent. Every change of state goes through setStatus, which also persists the status so
 * static callers can query it through getStatus. Results reach receivers as local broadcasts, and
 * the loaded or expanded playlist is kept in a shared static field. A CANCEL intent is acted on in
 * onStartCommand, so it takes effect while another request is still running.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * Singleton copy of the current playlist. Other classes can obtain this
	 * by calling getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	/**
	 * Load or expand operation in progress
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Fields written from onStartCommand and onDestroy on the main thread but read on the worker
	 * thread are volatile so each thread sees the other's latest value.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The current state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL request and never cleared in this class, so it also marks later LOAD and
	 * EXPAND requests handled by this instance as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * For sending broadcast messages.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager() {
		// The name given to the superclass labels the worker thread that runs onHandleIntent.
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio472459_PlaylistManager.class);

		i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a file of any age; the DAY_IN_MILLIS default in onHandleIntent applies only when
		// the extra is absent.
		i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale, and in each of those
	 * cases except cancellation it first records a status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long start_loading = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example with maxAgeMillisecs = 86400000: a timestamp 90000000 ms before the
					// start gives age 90000000, so the result is STALE and no playlist is
					// returned. A timestamp later than the start gives a negative age, which is
					// treated as stale too.
					long age = start_loading - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only after the age check passes, so a stale file
						// never reaches AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// this keeps a missing file reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
		// Reads the status persisted by setStatus, so callers without a reference to the service
		// can see what it is doing. UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context_wrapper.getSharedPreferences(
				"com.renrilin.phamquynhanhofflinemusic.Audio472459.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text matches no
				// PlaylistStatus constant.
				status = PlaylistStatus
						.valueOf(settings.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns the common prefix for all Intent actions for the PlaylistManager
	 * class.
	 */
	public static String getActionPrefix() {
		return "com.renrilin.phamquynhanhofflinemusic.Audio472459.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException instead ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Saving also goes through the loader field, which a cancel request leaves alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
							filename);

					broadcastManager.sendBroadcast(i);

					// Returning here skips the error path below, which every other outcome falls
					// through to.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field and then writes its name under STATUS; commit() writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;

		SharedPreferences settings = getSharedPreferences(
				"com.renrilin.phamquynhanhofflinemusic.Audio472459.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers call setStatus before this to tell
	 * receivers which failure occurred.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS",
				status.name());
		
		if (filename != null) {
			i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
					filename);
		}
		
		if (playlist_id != null) {
			i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context_wrapper) {
		return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast in this class uses it, and onHandleIntent runs only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of saving is left running, which matches how a CANCEL request
		// treats it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD")
					.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a request without a
				// filename briefly reports LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
				long max_age_millisecs = intent.getLongExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							max_age_millisecs);

					// Cancellation wins over any result: even a playlist that finished loading is
					// dropped and reported as CANCELLED_LOADING.
					if (!(cancelled
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is replaced only on a successful load, so a
								// failed or stale load leaves the previous one in place.
								setCurrentPlaylist(playlist);
								
								i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcastManager.sendBroadcast(i);
								
							}
						} else {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why nothing loaded, e.g. STALE or NOT_FOUND.
							i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND")
					.equals(action)) {
				// Expansion starts from the playlist currently held in the shared field; with none
				// loaded it ends at once in ERROR_EXPANDING with no id in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist current = getCurrentPlaylist();

				if (current != null) {
					String playlist_id = current.id;

					final int files_res_id = intent.getIntExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent
							.getIntExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptions_res_id = intent
							.getIntExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int track_types_res_id = intent
							.getIntExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent.getStringExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
					// An empty filename forces no save. A null filename still reads the flag, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) ? intent
							.getBooleanExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false) : false;

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander copies the current playlist's id, title, description,
							// location, author and image, so the expanded playlist keeps that
							// metadata and gains the tracks from the four resource arrays.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(files_res_id);
								String[] titles = resources
										.getStringArray(titles_res_id);
								String[] descriptions = resources
										.getStringArray(descriptions_res_id);
								String[] track_types = resources
										.getStringArray(track_types_res_id);

								expander.description = current.description;
								expander.location = current.location;
								expander.author = current.author;
								expander.image = current.image;
								
								playlist = expander
										.expand(files, titles, descriptions,
												track_types).build();
							}
						}
					}

					// A cancel that arrives during expand() is checked before the result, so the
					// partly built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the shared playlist is replaced and the
						// EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							
							i.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs on the same worker thread right after the broadcast, using
						// the expanded playlist, so the saved file holds the expanded tracks.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE")
					.equals(action)) {
				// Saves whatever playlist is current at the time; if none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent one intent at a time on its worker thread, while this
		// method runs on the main thread as each intent arrives. Checking for CANCEL here lets it
		// interrupt a request already in progress instead of waiting in the queue behind it.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL")
						.equals(intent.getAction())) {
			// cancel any load or expand operation in progress.
			cancelled = true;

			// Cancel loader or expander, just in case.
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
