/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each job records its progress through
 * setStatus, which sets a volatile field and also commits the value to private shared preferences,
 * so static helpers such as readStatus can answer from any context without a service instance. A
 * loaded or expanded playlist becomes the static current playlist, which the expand and save jobs
 * read back, so they depend on an earlier load or a setCurrentPlaylist call. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker thread is still busy.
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

public class Audio472455_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
    "com.renrilin.phamquynhanhofflinemusic.Audio472455.PlaylistManager.";

  private static final String PREFERENCES_NAME =
    "com.renrilin.phamquynhanhofflinemusic.Audio472455.PlaylistManager";

  private static final String STATUS_PREF_NAME = "STATUS";

  public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED  =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String ACTION_BROADCAST_ERROR  =
    ACTION_PREFIX + "broadcast.ERROR";

  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";

  public static final String EXTRA_PREFIX =
    "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.";

  public static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, the limit loadPlaylist compares a playlist's age against.
   */
  private static final long ONE_DAY_MILLISECONDS = 1000L * 60 * 60 * 24;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Static, so it is shared by every instance and outlives the service; it is written on the
   * worker thread by broadcastPlaylistLoaded and broadcastPlaylistExpanded.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
   * onDestroy read it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a cancel intent; the load and expand branches check it after their work to decide
   * between a result and a CANCELLED status.
   */
  private volatile boolean cancelled;

  /**
   * Reused for both reading (loadPlaylist) and writing (savePlaylist), which is why cancel logic
   * checks for SAVING before touching it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcaster;

  /**
   * These checks read the persisted status rather than the field, so they reflect the last job of
   * whichever instance ran it.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus pmStatus = readStatus(contextWrapper);
    return (pmStatus == PlaylistStatus.LOADING) ||
           (pmStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus pmStatus = readStatus(contextWrapper);
    return (pmStatus == PlaylistStatus.SAVING) ||
           (pmStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String  filename) {
    Intent i = new Intent (ACTION_LOAD, null, context,
      Audio472455_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the staleness check. The one-day default in onHandleIntent applies
    // only when this extra is absent.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Gives UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException
   * if the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
     contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(STATUS_PREF_NAME)) {
        String statusName = preferences.getString(STATUS_PREF_NAME,
          PlaylistStatus.UNKNOWN.name());
        pmStatus = PlaylistStatus.valueOf(statusName);
      }
    }
    return pmStatus;
  }

  public Audio472455_PlaylistManager() {
    super("Audio472455_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper sends through this, so it must be set before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      // Handled here and not in onHandleIntent because queued intents run one by one, so a cancel
      // waiting behind a running job would only be seen after that job ended.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // A loader that is writing a save is left to finish so the file is not cut off mid-write.
        if ((loader != null) && (status != PlaylistStatus.SAVING)) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the cancellation for any worker
        // still pending or running.
        stopSelf();
      }
    }
    // The intent is still queued for onHandleIntent, including a cancel intent, which matches none
    // of its branches and does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Set first so isLoadingOrExpanding is true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          ONE_DAY_MILLISECONDS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist (filename, maxAgeMillis);
          // Any cancel wins over the result: even a playlist loadPlaylist already marked FRESH is
          // then reported as CANCELLED_LOADING and not made current. The expander test covers one
          // left over from an earlier expand on this instance.
          if (cancelled ||
            ((loader != null) && loader.isCancelled()) ||
            ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              Intent biPlaylistNotLoaded = new Intent();
              biPlaylistNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              biPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
              biPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
              biPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(biPlaylistNotLoaded);
            }
          }
        }
      } else

      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the playlist set by an earlier load or expand; without one the job
        // ends at once with ERROR_EXPANDING.
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so every error broadcast below can name the source playlist.
        String playlistId = playlist.id;
        Playlist resultPlaylist = null;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // An empty filename turns saving off whatever the extra says; a null one does not, and
        // savePlaylist then ends with ERROR_SAVING.
        final boolean saveAfterExpanding = (
          !"".equals(filename) &&
           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it
            // while expand runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] types = resources.getStringArray(typesResId);
              // These are copied from the source so the built playlist keeps its options,
              // metadata, flags and extras alongside the new tracks.
              expander.options = playlist.options;
              expander.metadata = playlist.metadata;
              expander.flags = playlist.flags;
              expander.extras = playlist.extras;
              resultPlaylist = this.expander.expand(files,
                titles, descriptions, types).build();
            }
          }
        }

        // Cancellation is checked before the result, so an expand that was cancelled partway
        // through is never made current.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (resultPlaylist != null) {
          // EXPANDED is stored before AudioService is told and before the broadcast, so a receiver
          // that reads the status sees it.
          setStatus(PlaylistStatus.EXPANDED);
          // The current playlist is swapped in broadcastPlaylistExpanded.
          AudioService.onPlaylistExpanded(resultPlaylist);
          broadcastPlaylistExpanded(playlist,
            resultPlaylist, filename, saveAfterExpanding);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else

      if (ACTION_SAVE.equals(action)) {
        // Set here as well as in savePlaylist so the status reads SAVING even when the playlist or
        // filename turns out to be invalid.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING. The loader field is reused for
   * writing, so a cancel intent leaves the loader alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a loader for writing; keeping it in the field is what lets
      // cancel code recognise a save in progress.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is written first, then the preference; commit writes synchronously, so readStatus
   * elsewhere sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus pmStatus) {
    this.status = pmStatus;
    final SharedPreferences preferences;
    preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF_NAME, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onDestroy() {
    // Same rule as a cancel intent: a loader busy saving is never cancelled, and only pending or
    // running workers are touched.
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

  /**
   * Reads only the header first, so a stale playlist is rejected before its tracks are read.
   * Returns null with the status unchanged if the header read is cancelled, and with ERROR_LOADING
   * if it fails.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader ();
    if (loader != null) {
      try {
        // Taken before the read, so the age is measured from when loading started, not when the
        // header finished.
        final long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        } else {
          // Example: with a limit of 86,400,000 and a header timestamp 90,000,000 ms before now,
          // the age exceeds the limit and the status becomes STALE. A timestamp later than now
          // gives a negative age and is also STALE.
          final long playlistAge = now - loader.timestamp;
          // A max age of zero or less disables the staleness check.
          if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            // Only here are the tracks read, after the header has passed the age check.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent checks for cancellation and
            // before the loaded broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
        }
      } catch (FileNotFoundException e) {
        // No stack trace for a missing file; the caller turns this into a not-loaded broadcast
        // carrying NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void broadcastPlaylistExpanded(Playlist playlist,
    Playlist resultPlaylist, String filename, boolean saveAfterExpanding) {
    if (resultPlaylist != null) {
      Intent biPlaylistExpanded = new Intent();
      biPlaylistExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      biPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
      // Made current before sending, so a receiver calling getCurrentPlaylist gets the expanded
      // playlist.
      Audio472455_PlaylistManager.setCurrentPlaylist(resultPlaylist);
      biPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
      broadcaster.sendBroadcast(biPlaylistExpanded);
    }
    if (saveAfterExpanding) {
      // The save runs on the same worker thread, so its SAVED or error broadcast follows the
      // expanded one.
      savePlaylist(resultPlaylist, filename);
    }
  }

  private void broadcastError (String filename, String playlistId) {
    Intent biError = new Intent();
    biError.setAction(ACTION_BROADCAST_ERROR);
    biError.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so every caller sets the status before calling this;
    // filename and id are added only when non-null.
    biError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      biError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      biError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(biError);
  }

  private void broadcastPlaylistSaved (String filename) {
    Intent biPlaylistSaved = new Intent();
    biPlaylistSaved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    biPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    biPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(biPlaylistSaved);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent biPlaylistLoaded = new Intent();
      biPlaylistLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      biPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
      // Made current before sending, so receivers of the loaded broadcast can fetch it with
      // getCurrentPlaylist.
      Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
      biPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
      biPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(biPlaylistLoaded);
    }
  }
}
