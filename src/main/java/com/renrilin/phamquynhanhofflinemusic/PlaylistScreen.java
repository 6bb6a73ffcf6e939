/*
 * Base activity for the playlist screens: onCreate shows a list, registers for the manager's three
 * playlist broadcasts and then starts the manager with the load intent. A PLAYLIST_NOT_LOADED
 * reply makes the screen set a skeleton playlist and send EXPAND with the resource arrays, while
 * LOADED and EXPANDED refresh the list from getCurrentPlaylist. Tapping a track opens the progress
 * dialog and hands the item to the subclass's lookup, and showTrackInfo, fillInfo and line help
 * the subclass report what it found.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the six screens share: the layout, the track list that follows the screen's own playlist
 * manager, the progress dialog (3) and the track info dialog (2).
 */
abstract class PlaylistScreen extends Activity implements AdapterView.OnItemClickListener {

  private static final String EXTRA_PREFIX = "com.renrilin.phamquynhanhofflinemusic.PlaylistManager.extra.";

  /**
   * Copy of the shown playlist's tracks, kept index for index with titles, so a click position
   * maps to its track.
   */
  private final List<AudioItem> tracks = new ArrayList<AudioItem>();
  private ArrayAdapter<String> titles;
  /** The content of dialog 2, one line for each field. */
  private TextView infoView;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // NOT_LOADED starts expansion from resources; LOADED and EXPANDED, the only other actions
      // the filter admits, just refresh the list.
      if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
        expandFromResources();
      } else {
        showTracks();
      }
    }
  };

  abstract Intent createLoadIntent(String filename);

  /** The prefix of the manager's actions and broadcasts. */
  abstract String managerPrefix();

  abstract Playlist getCurrentPlaylist();

  abstract void setCurrentPlaylist(Playlist playlist);

  /** Starts the screen's lookup for the item's file. */
  abstract void lookUp(AudioItem item);

  /** The fields of dialog 2, each on a line with its label. */
  abstract String infoText();

  /**
   * Each subclass gets its own file: a subclass with simple name X uses X.playlist.
   */
  String playlistFilename() {
    return getClass().getSimpleName() + ".playlist";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist);
    titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    ListView list = (ListView) findViewById(R.id.tracks);
    list.setAdapter(titles);
    list.setOnItemClickListener(this);
    // Registered before the load intent is sent, so the manager's first reply cannot arrive
    // unheard.
    IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    startService(createLoadIntent(playlistFilename()));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  /** No saved playlist: a skeleton is set, and the manager fills it from the arrays and saves it. */
  private void expandFromResources() {
    // The skeleton takes its id and title from string resources, and its tracks start empty.
    setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
    Intent load = createLoadIntent(playlistFilename());
    // The EXPAND intent goes to the same service component as the load intent, so one manager
    // handles both.
    Intent expand = new Intent(managerPrefix() + "action.EXPAND").setComponent(load.getComponent());
    expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
    expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
    expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
    expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename());
    expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    startService(expand);
  }

  private void showTracks() {
    Playlist playlist = getCurrentPlaylist();
    // Both are cleared even when no playlist is set, which leaves an empty list.
    tracks.clear();
    titles.clear();
    if (playlist != null) {
      tracks.addAll(playlist.tracks);
      for (AudioItem item : tracks) {
        titles.add(item.title);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    AudioItem item = tracks.get(position);
    // The progress dialog is shown before the lookup starts, so it is up while the subclass looks
    // for the file.
    showDialog(3);
    lookUp(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // showDialog builds each id only once and then reuses it, so content that changes must be set
    // through fillInfo rather than here.
    if (id == 3) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.loading));
      progress.setIndeterminate(true);
      return progress;
    }
    if (id == 2) {
      ensureInfoView();
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, null)
          .create();
    }
    return super.onCreateDialog(id);
  }

  /** Writes the fields into dialog 2's view when it exists. */
  final void fillInfo() {
    if (infoView != null) {
      infoView.setText(infoText());
    }
  }

  /** Creates dialog 2's view when it is missing, and fills it. */
  final void ensureInfoView() {
    if (infoView == null) {
      infoView = new TextView(this);
      infoView.setPadding(32, 16, 32, 16);
    }
    fillInfo();
  }

  final String line(int label, String value) {
    // A null value gives an empty field, for example "Label: " followed by a newline.
    return getString(label) + ": " + (value == null ? "" : value) + "\n";
  }

  /**
   * Runs on the lookup's thread. Reads the tags of the file at path, then on the main thread hands
   * them to onTags, or runs noTags when the file has none, or error when path is null or the file
   * cannot be read.
   */
  final void showTrackInfo(String path, Consumer<TrackInfo> onTags, Runnable noTags, Runnable error) {
    // Starts as the error task, which stays when path is null or TrackInfo.read throws.
    Runnable task = error;
    if (path != null) {
      try {
        TrackInfo info = TrackInfo.read(path);
        // A null TrackInfo means the file has no tags; info is captured for the main-thread task.
        task = info == null ? noTags : () -> onTags.accept(info);
      } catch (Exception e) {
        // Unreadable: the error task runs.
      }
    }
    // Exactly one of the three tasks is posted, so the caller hears back once per lookup.
    runOnUiThread(task);
  }
}
