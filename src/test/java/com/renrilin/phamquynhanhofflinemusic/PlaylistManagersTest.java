/*
 * Each test sets the static current playlist, starts a manager through the app with action and
 * filename intents, lets Device run it, and checks the stored status, the playlist in memory,
 * files in the app's files directory and the broadcasts received. Audio471013_PlaylistManager is
 * the main subject; the others are reached by rewriting the digits in its prefix and pointing the
 * intent at their class.
 */
package com.renrilin.phamquynhanhofflinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers started with their intents, as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * Extra keys share this PlaylistManager prefix, so the same intents still work when redirected
   * to the other managers.
   */
  private static final String EXTRA = "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.";
  /**
   * Actions and broadcasts are named as this prefix plus action. or broadcast. and then a name.
   */
  private static final String PREFIX = Audio471013_PlaylistManager.getPrefix();

  /**
   * Constructed before listen() registers the receiver, so the receiver lands on a fresh broadcast
   * manager.
   */
  private final Device device = new Device();
  private final Application app = RuntimeEnvironment.getApplication();
  /** The managers' broadcasts, each as the part of its action after "broadcast.". */
  private final List<Intent> received = new ArrayList<>();

  @Before
  public void listen() {
    // The current playlist is static, so it is cleared to keep one test's playlist out of the
    // next.
    Audio471013_PlaylistManager.setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /**
   * Explicit intents: setClass makes the manager class the component, which Device uses to find or
   * build the service.
   */
  private static Intent intent(String action, String filename) {
    return new Intent(PREFIX + "action." + action)
        .setClass(RuntimeEnvironment.getApplication(), Audio471013_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", filename);
  }

  /**
   * The four array resources supply the track files, titles, descriptions and types.
   * SAVE_AFTER_EXPANDING makes a save follow the expand, giving PLAYLIST_EXPANDED and then
   * PLAYLIST_SAVED.
   */
  private static Intent expandIntent(String filename) {
    return intent("EXPAND", filename)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  /**
   * All intents are started before any of them runs, so their order is the order in which the
   * managers receive them.
   */
  private void run(Intent... intents) {
    for (Intent intent : intents) {
      app.startService(intent);
    }
    device.runServices();
  }

  private static String prefix(Class<?> managerClass) {
    // Takes the six digits after Audio in the simple name and puts them in place of 471013; for
    // example, Audio472452_PlaylistManager gives 472452.
    return PREFIX.replace("471013", managerClass.getSimpleName().substring(5, 11));
  }

  private PlaylistStatus status() {
    return Audio471013_PlaylistManager.getStatus(app);
  }

  /** The last broadcast's name, with its status extra when it has one. */
  private String last() {
    Intent intent = received.get(received.size() - 1);
    // Cuts the prefix and broadcast. off the action, so PREFIX + broadcast.ERROR gives ERROR.
    String name = intent.getAction().substring((PREFIX + "broadcast.").length());
    String status = intent.getStringExtra(EXTRA + "STATUS");
    return status == null ? name : name + " " + status;
  }

  private static Playlist playlist(String id) {
    // creator and category are set so the tests can check that load and expand keep them.
    Playlist playlist = new Playlist(id, "Title " + id);
    playlist.creator = "Quynh";
    playlist.category = "calm";
    return playlist;
  }

  @Test
  public void savesThenLoadsPlaylist() {
    Playlist saved = playlist("p1");
    saved.tracks.add(new AudioItem());
    Audio471013_PlaylistManager.setCurrentPlaylist(saved);
    run(intent("SAVE", "list"));
    assertEquals(PlaylistStatus.SAVED, status());
    assertEquals("PLAYLIST_SAVED", last());

    Audio471013_PlaylistManager.setCurrentPlaylist(null);
    run(Audio471013_PlaylistManager.createLoadIntent(app, "list"));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("PLAYLIST_LOADED", last());
    // Index 0 is the save's PLAYLIST_SAVED, so index 1 is the load's broadcast, which carries the
    // playlist id.
    assertEquals("p1", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Audio471013_PlaylistManager.getCurrentPlaylist();
    assertEquals("Title p1", loaded.title);
    assertEquals("Quynh", loaded.creator);
    assertEquals(1, loaded.tracks.size());
    // The loaded playlist is also the very object that AudioService holds.
    assertSame(loaded, AudioService.playlist);
  }

  @Test
  public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
    run(Audio471013_PlaylistManager.createLoadIntent(app, "none"));
    // A file that was never written ends as NOT_FOUND and is broadcast as PLAYLIST_NOT_LOADED.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

    Audio471013_PlaylistManager.setCurrentPlaylist(playlist("old"));
    run(intent("SAVE", "old"));
    // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS, so the load
    // reports STALE.
    Thread.sleep(20);
    run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals("PLAYLIST_NOT_LOADED STALE", last());

    // Writes bytes into the same files directory the playlists are saved in, but not in a playlist
    // format.
    try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    run(intent("LOAD", "bad"));
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
    // After a failed load, no manager state counts as loading, expanding or saving.
    assertFalse(Audio471013_PlaylistManager.isLoadingOrExpanding(app));
    assertFalse(Audio471013_PlaylistManager.isExpanding(app));
    assertFalse(Audio471013_PlaylistManager.isSavingOrExpanding(app));
    for (Class<?> managerClass : new Class<?>[] {Audio472452_PlaylistManager.class,
        Audio472455_PlaylistManager.class, Audio472457_PlaylistManager.class,
        Audio472459_PlaylistManager.class, Audio472461_PlaylistManager.class}) {
      String prefix = prefix(managerClass);
      // The same bad file is loaded through each other manager, using that manager's own action
      // prefix and class.
      run(intent("LOAD", "bad").setAction(prefix + "action.LOAD").setClass(app, managerClass));
      assertEquals(managerClass.getName(), "ERROR_LOADING", app.getSharedPreferences(
          prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
    }

    run(Audio471013_PlaylistManager.createLoadIntent(app, ""));
    // An empty filename is not treated as a missing file: it gives ERROR rather than
    // PLAYLIST_NOT_LOADED.
    assertEquals("ERROR ERROR_LOADING", last());
  }

  @Test
  public void expandsSkeletonFromArraysAndSavesIt() {
    Playlist skeleton = playlist("p2");
    Audio471013_PlaylistManager.setCurrentPlaylist(skeleton);
    run(expandIntent("expanded"));
    assertEquals(PlaylistStatus.SAVED, status());
    // PREFIX.length() + 10 skips the ten characters of broadcast., leaving the first broadcast's
    // name.
    assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().substring(PREFIX.length() + 10));
    assertEquals("PLAYLIST_SAVED", last());
    assertSame(Audio471013_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

    Playlist expanded = Audio471013_PlaylistManager.getCurrentPlaylist();
    assertEquals("p2", expanded.id);
    assertEquals("Quynh", expanded.creator);
    assertEquals("calm", expanded.category);
    // Three tracks are built from the arrays; the skeleton had none, and river is the second.
    assertEquals(3, expanded.tracks.size());
    AudioItem river = expanded.tracks.get(1);
    assertEquals("River", river.title);
    assertEquals("Slow and calm", river.description);
    assertEquals("river.mp3", river.fileName);
    // A track's path is its file name under the public Music directory of external storage.
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        "river.mp3").getPath(), river.path);
    assertEquals("audio/mpeg", river.type);
    assertNull(river.imageUrl);
    assertTrue(app.getFileStreamPath("expanded").exists());

    Audio471013_PlaylistManager.setCurrentPlaylist(null);
    run(expandIntent("expanded"));
    // Expanding with no current playlist fails as ERROR_EXPANDING.
    assertEquals("ERROR ERROR_EXPANDING", last());
  }

  @Test
  public void saveNeedsPlaylistAndFilename() {
    // First no current playlist, then an empty filename: both give ERROR_SAVING and write no file.
    run(intent("SAVE", "list"));
    assertEquals("ERROR ERROR_SAVING", last());
    Audio471013_PlaylistManager.setCurrentPlaylist(playlist("p3"));
    run(intent("SAVE", ""));
    assertEquals("ERROR ERROR_SAVING", last());
    assertFalse(app.getFileStreamPath("list").exists());
  }

  @Test
  public void cancelEndsLoadAndExpand() {
    Audio471013_PlaylistManager.setCurrentPlaylist(playlist("p4"));
    run(intent("SAVE", "list"));
    // CANCEL runs before the load in the same run, so the load ends as CANCELLED_LOADING.
    run(intent("CANCEL", null), Audio471013_PlaylistManager.createLoadIntent(app, "list"));
    assertEquals("ERROR CANCELLED_LOADING", last());
    int before = received.size();
    run(expandIntent("list"));
    // The cancel also ends the next expand, whose first broadcast carries CANCELLED_EXPANDING.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
        received.get(before).getStringExtra(EXTRA + "STATUS"));
  }

  /**
   * Each manager copies its own metadata fields into the expanded playlist; Audio472461's also
   * keeps the skeleton's tracks and appends to them.
   */
  @Test
  public void eachManagerKeepsItsMetadataWhenExpanding() throws Exception {
    // Each row holds a manager class and the four Playlist fields it should carry over from the
    // skeleton.
    Object[][] managers = {
        {Audio471013_PlaylistManager.class, "creator", "artwork", "summary", "category"},
        {Audio472452_PlaylistManager.class, "currentIndex", "repeat", "shuffle", "position"},
        {Audio472455_PlaylistManager.class, "options", "metadata", "flags", "extras"},
        {Audio472457_PlaylistManager.class, "description", "category", "author", "source"},
        {Audio472459_PlaylistManager.class, "description", "location", "author", "image"},
        {Audio472461_PlaylistManager.class, "description", "imageUrl", "tracks", "folderPath"},
    };
    for (Object[] manager : managers) {
      Class<?> managerClass = (Class<?>) manager[0];
      String prefix = prefix(managerClass);
      Playlist skeleton = new Playlist("m", "Metadata");
      skeleton.tracks.add(new AudioItem());
      for (int i = 1; i < manager.length; i++) {
        java.lang.reflect.Field field = Playlist.class.getDeclaredField((String) manager[i]);
        // Test values by type: 7 for int, 9 for long, true for boolean, and a field's existing
        // non-null value as it is, such as the tracks list. Any other field gets the string v plus
        // the field's index.
        field.set(skeleton, field.getType() == int.class ? 7 : field.getType() == long.class ? 9L
            : field.getType() == boolean.class ? (Object) true : field.get(skeleton) != null
            ? field.get(skeleton) : "v" + i);
      }
      ReflectionHelpers.callStaticMethod(managerClass, "setCurrentPlaylist",
          ClassParameter.from(Playlist.class, skeleton));
      // The shared expand intent is redirected to this manager's action and class.
      run(expandIntent("meta").setAction(prefix + "action.EXPAND").setClass(app, managerClass));
      Playlist expanded = ReflectionHelpers.callStaticMethod(managerClass, "getCurrentPlaylist");
      for (int i = 1; i < manager.length; i++) {
        java.lang.reflect.Field field = Playlist.class.getDeclaredField((String) manager[i]);
        assertEquals(managerClass + " " + field, field.get(skeleton), field.get(expanded));
      }
      assertSame(managerClass.getName(), expanded, AudioService.playlist);
      // The Audio472461 row, whose fourth field is folderPath, keeps the skeleton's one track and
      // appends the three from the arrays, so 1 + 3 = 4; the other managers end with 3.
      assertEquals(managerClass.getName(), manager[4] == "folderPath" ? 4 : 3, expanded.tracks.size());
    }
  }
}
