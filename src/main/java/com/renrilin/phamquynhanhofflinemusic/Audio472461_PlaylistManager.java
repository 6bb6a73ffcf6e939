/*
 * Runs playlist work on the service's background worker thread: it loads a playlist definition
 * from a file, expands the current playlist with track data from string-array resources, and saves
 * a playlist back to a file. Requests arrive as intents whose actions share one prefix, and
 * onHandleIntent dispatches them one at a time. onStartCommand handles cancel requests on the main
 * thread so they can interrupt work that is already running. A static current playlist is shared
 * with other code: a successful load or expand replaces it, and expand and save read it. Status
 * changes are written to a field and to private shared preferences, and results go out as local
 * broadcasts.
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

import com.renrilin.phamquynhanhofflinemusic.Playlist.PlaylistExpander;
import com.renrilin.phamquynhanhofflinemusic.Playlist.PlaylistLoader;
import com.renrilin.phamquynhanhofflinemusic.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading a playlist definition
 * in the background.
 * <p/>
 */
public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service and by callers through the static accessors. A
     * successful load or expand replaces it, and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent load or save, since savePlaylist replaces it. Cancel and onDestroy
     * mark it CANCELLED only while the status is not SAVING.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Only the CANCEL path sets this, and nothing in this class clears it. After one cancel, every
     * later LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD request for filename. Because loadPlaylist checks staleness only when maxAge
     * is above zero, the value 0 put here makes it accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio472461_PlaylistManager.class);
        intent.setAction(getActionPrefix() +
                "action.LOAD");
        intent.putExtra(
                "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME", filename
        );
        // 0 = never reload even if a previous version of the playlist
        // definition is on file
        intent.putExtra("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must build names
     * the same way. Extra keys use their own fixed strings, not this prefix.
     */
    public static String getActionPrefix() {
        return "com.renrilin.phamquynhanhofflinemusic.Audio472461.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted under STATUS in the same preferences file. Other
     * components can query progress without holding a reference to the service. It returns UNKNOWN
     * when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.renrilin.phamquynhanhofflinemusic.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);
        String statusKey = "STATUS";
        String statusName;
        if (prefs != null && prefs.contains(statusKey)) {
            statusName = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusName);
        }
        return readStatus;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads preferences once and compares against a pair of states that mark
     * work in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return (readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return (readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running, while a pending or running load or expansion is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work. The CANCEL intent is still passed to super
     * and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() +
                    "action.CANCEL").equals(action)) {
                cancelRequested = true;

                // The SAVING check matches onDestroy: a loader that is writing the playlist is not
                // cancelled.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Calling stopSelf without a start id stops the service even if other intents are
                // queued. onDestroy then runs the same cancellation checks again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() +
                    "action.LOAD").equals(action)) {
                //we're starting
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(
                                ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME"));
                // defaults to one day
                final long maxAge =
                        intent.getLongExtra(
                                "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS
                        );
                // A missing or empty filename skips loading and goes to the ERROR_LOADING branch
                // below.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. The cancel flag, a
                    // cancelled loader or an expander cancelled earlier in this instance each
                    // discard the result.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist has already set FRESH and notified AudioService. The
                        // playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see it.
                        if (playlist != null) {
                            if (playlist != null) {
                                Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio472461_PlaylistManager.getActionPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                broadcastIntent.putExtra(
                                        "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
                                        filename
                                );
                                broadcastIntent.putExtra(
                                        "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                                );
                                broadcastManager.sendBroadcast(
                                        broadcastIntent
                                );
                            }
                        } else {
                            // The status extra holds whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(
                                    "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS", status.name()
                            );
                            broadcastIntent.putExtra(
                                    "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            broadcastManager.sendBroadcast(
                                    broadcastIntent
                            );
                        }
                    }
                } else {
                    // The error broadcast carries no filename extra here, because broadcastError
                    // skips a null filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() +
                    "action.EXPAND").equals(action)) {
                // Expansion takes the current playlist as a skeleton and fills it from four
                // parallel string arrays, named by resource ids in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist skeletonPlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
                if (skeletonPlaylist != null) {
                    final String id = skeletonPlaylist.id;
                    Playlist playlist = null;
                    final int filesResId =
                            intent.getIntExtra
                                    ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra
                                    ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra
                                    ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra
                                    ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra(
                                    ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME"));
                    // Saving after expansion requires SAVE_AFTER_EXPANDING to be true and a
                    // non-empty filename. savePlaylist also rejects a null filename.
                    final boolean shouldSave =
                            !"".equals(filename)
                                    &&
                                    intent.getBooleanExtra
                                            ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                    false
                                            );
                    // This check runs before any resources are read, so a cancel that arrived
                    // earlier skips the work entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    } else {
                        if (skeletonPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is made for each EXPAND, so onStartCommand and
                                // onDestroy cancel the one now running. It copies description,
                                // image URL, tracks and folder path from the skeleton before
                                // expanding.
                                expander =
                                        new PlaylistExpander(
                                                skeletonPlaylist.id, skeletonPlaylist.title
                                        );
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = skeletonPlaylist.description;
                                    expander.imageUrl = skeletonPlaylist.imageUrl;
                                    expander.tracks = skeletonPlaylist.tracks;
                                    expander.folderPath = skeletonPlaylist.folderPath;
                                    playlist =
                                            expander.
                                                    expand(
                                                            files, titles, descriptions, trackTypes
                                                    ).build();
                                }
                            }
                        }
                    }
                    // Even if a playlist was built, a cancelled expander discards it and the
                    // current playlist stays the skeleton.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is set before AudioService is notified and the broadcast
                            // goes out. When shouldSave holds, savePlaylist then moves the status
                            // on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers read the expanded version.
                                Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(
                                        "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                                );
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() +
                    "action.SAVE").equals(action)) {
                // Saves whatever playlist is current at this moment. SAVING is set here and again
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(
                                ("com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME"));
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() +
                    "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
     * null or empty filename, or an IOException from write falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later cancel or onDestroy sees this save rather than the
            // earlier load. Both leave it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // While the status is SAVING, a cancel or onDestroy does not mark this loader as
                // cancelled.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio472461_PlaylistManager.getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(
                        "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
                        filename
                );
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null with the
     * status left as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the read was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // If the load is cancelled, the status stays LOADING and null is returned. If it
                // fails without throwing, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age
                    // is 172,800,000, which is over maxAge, so the status is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        //data is stale, caller should reload
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist on the worker thread, before
                        // onHandleIntent stores it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Updates the field and the preferences entry that readStatus reads. commit writes
     * synchronously, so the new value is stored by the time this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(
                "com.renrilin.phamquynhanhofflinemusic.Audio472461.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field when this is called, so callers set the error
     * status first. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() +
                "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.STATUS", status.name()
        );
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.FILENAME",
                    filename
            );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
