/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * choosing the step by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so static helpers such as getStatus can
 * read progress from any context. Results go out as local broadcasts carrying filename, playlist
 * id or status extras. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * flags the running loader or expander; the worker checks those flags after each step. Expanding
 * and saving both work on the static currentPlaylist, so a successful load or a setCurrentPlaylist
 * call must come first.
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

// Manages tasks related to playlists, such as loading, expanding and saving, on a background thread.

public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate and used for every result broadcast, so it must exist before onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it. savePlaylist also reuses this field for a writer, which is why the cancel paths
	 * skip it while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last status written by setStatus. broadcastError copies it into the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent. onHandleIntent checks it after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance and carries a loaded playlist over to later
	 * EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMillis > 0. A LOAD intent without this extra would get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.LOAD",
				null, context, Audio472457_PlaylistManager.class);
		loadIntent.putExtra(
				"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent.putExtra(
				"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return loadIntent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or when the playlist is stale, missing
	 * or unreadable. On cancel the status stays LOADING, as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.read(this, filename);

				// Stop here if the loader was cancelled or failed; the caller
				// handles broadcasting the result.

				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: a timestamp 1,000 ms before currentTime gives an age of 1,000. Against
				// a one-day limit of 86,400,000 ms the playlist is fresh. A negative age means the
				// file is dated in the future.
				long playlistAgeMillis = currentTime - loader.timestamp;

				// If a max allowable age is given, a playlist that is too old
				// (or dated in the future) gets the status STALE and is not
				// returned.

				if (maxAgeMillis > 0
						&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Everything seems fine, return the playlist.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper without a service instance.
	 * A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored string
	 * names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The action and broadcast names in this class start with this prefix, but the extra keys do
	 * not.
	 */
	public static String getPackagePrefix() {
		return "com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException
	 * all end in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is already SAVING here, which keeps onStartCommand and onDestroy from
			// marking this writer cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
		// reach a loader or expander the worker is still busy with. The CANCEL intent is still
		// queued by super and does nothing in onHandleIntent.
		if (intent != null
				&& "com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any pending or running loader or
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The SAVING check keeps a write in progress from being marked cancelled.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The STATUS extra takes the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the max age defaults to one day. createLoadIntent always
				// puts 0, which disables the check.
				long maxAge = intent.getLongExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any cancel signal routes to CANCELLED_LOADING, whether it is the flag, a
					// cancelled loader or a cancelled expander. In that case a playlist that did
					// load is dropped.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
								.setAction("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// can read it through getCurrentPlaylist.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(
										"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra(
										"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							// The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// This branch covers a null or empty filename. No load is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String originalPlaylistId = null;
				if (playlist != null) {
					originalPlaylistId = playlist.id;
					// Each resource id extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the current playlist's id, title and
								// metadata. expand followed by build yields a new playlist; the
								// old one is not modified here.
								this.expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources
									.getStringArray(filesResId);
									String[] titles = resources
									.getStringArray(titlesResId);
									String[] descriptions = resources
									.getStringArray(descriptionsResId);
									String[] trackTypes = resources
									.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.source = playlist.source;
									expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel during expansion is only seen after expand returns, and any result
					// is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and
							// PLAYLIST_EXPANDED is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
								.setAction("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(
										"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on this same worker call, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					// Reached when there is no current playlist. originalPlaylistId is still null,
					// so the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if ("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, but only when the playlist and filename pass its
				// checks.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.renrilin.phamquynhanhofflinemusic.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
