/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is young enough; an expand builds a
 * new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander and can save the result; a save writes the current playlist. The
 * static currentPlaylist holds the last loaded or expanded playlist, so an expand or save needs a
 * prior load or setCurrentPlaylist. Each setStatus call also writes the status to shared
 * preferences, where the static helpers read it. A cancel request acts in onStartCommand, while
 * the worker may be busy; its queued copy does nothing in onHandleIntent.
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

public class Audio471013_PlaylistManager extends IntentService {

  /**
   * Only createLoadIntent builds an intent here; the action strings are otherwise matched in
   * onHandleIntent and onStartCommand.
   */
  private static final String ACTION_LOAD_PLAYLIST =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL_LOAD_OR_EXPAND =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it outlives the service instance and static callers can read or replace it while no
   * request is running.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  private static final String EXTRA_FILENAME =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Set by a cancel request and checked by the load and expand branches; a new service instance
   * starts with it false.
   */
  private volatile boolean cancelled;

  /**
   * Volatile so the main thread sees the loader the worker created and can mark it cancelled;
   * during a save it holds the writer instead.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Audio471013_PlaylistManager() {
    super("Audio471013_PlaylistManager");
  }

  /**
   * The load intent asks for any playlist age, because load skips the age check when the limit is
   * zero or less.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD_PLAYLIST, null, context,
        Audio471013_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Without this extra onHandleIntent would fall back to a one-day limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, failed or cancelled; status records which,
   * except a cancel, which leaves LOADING for the caller to replace.
   */
  private Playlist load(final String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so the age is measured from the start of the read.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // For example, a one-day limit with a timestamp two days old gives an age of 172800000
          // ms, above 86400000, so the status becomes STALE; a timestamp in the future gives a
          // negative age and is also stale.
          long playlistAge = now - loader.timestamp;
          if ((maxAgeMillis <= 0)
              || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads from preferences, so it works from any component even when the service is not running; a
   * stored string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so a getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.renrilin.phamquynhanhofflinemusic.Audio471013.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra lets receivers tell which failure happened; filename and id are added only
   * when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onDestroy() {
    // A loader used for writing is left alone while saving, matching the check in onStartCommand.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails at once with ERROR_LOADING and no read.
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = load(filename, maxAgeMillis);
          // Cancellation wins over the result, so even a fully loaded playlist is reported as
          // CANCELLED_LOADING; the expander check also counts an expand cancelled earlier in this
          // instance.
          if (cancelled
              || ((loader != null) && (loader.isCancelled())
              || ((expander != null) && (expander
              .isCancelled())))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              if (playlist != null) {
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              }
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local snapshot keeps the expand working on one playlist even if setCurrentPlaylist
        // replaces the static meanwhile.
        final Playlist playlistToExpand = currentPlaylist;
        String existingPlaylistId = null;
        if (playlistToExpand != null) {
          existingPlaylistId = playlistToExpand.id;
          // A missing id extra stays 0, which getStringArray rejects with
          // Resources.NotFoundException, so all four ids must be supplied.
          int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so saving after expanding can run with no name, and
          // save then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename))
              && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand == null ? null
                : playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts with the old id and title and copies creator, artwork, summary
              // and category, so only the tracks come from the resources.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                  playlistToExpand.title);
              if (expander != null) {
                String[] tracks = resources.getStringArray(tracksResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResId);
                expander.creator = playlistToExpand.creator;
                expander.artwork = playlistToExpand.artwork;
                expander.summary = playlistToExpand.summary;
                expander.category = playlistToExpand.category;
                playlist = expander.expand(tracks, titles, descriptions,
                    trackTypes).build();
              }
            }
          }
          // Cancellation is checked after building, so a cancel that arrives mid-expand discards
          // the result.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent broadcastIntent;
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the expanded broadcast, moving the status on through SAVING to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              save(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, existingPlaylistId);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static holds; a null playlist ends as ERROR_SAVING inside save.
        Playlist playlist = currentPlaylist;
        save(playlist, filename);
      }
      else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {}
    }
  }

  /**
   * Writes through a loader that wraps the playlist and stores it in this.loader, so cancel and
   * destroy paths, which skip the loader while SAVING, leave the write running.
   */
  private void save(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        // SAVED is recorded only after write returns without an IOException; a failure sends the
        // error broadcast and no saved broadcast.
        setStatus(PlaylistStatus.SAVED);
      } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
        cancelled = true;
        // A loader that is writing a save is not marked cancelled.
        if ((loader != null) && (status != PlaylistStatus.SAVING)) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which again cancels any loader or expander
        // still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
