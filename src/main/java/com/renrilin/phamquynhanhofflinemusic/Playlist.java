/*
 * Serializable playlist model with two nested helpers. PlaylistLoader stores one playlist in an
 * app-private file as a long write time followed by the serialized object, and tracks its progress
 * through a shared volatile LoaderState. PlaylistExpander is itself a Playlist whose tracks are
 * appended from parallel arrays, each path resolved under the public music directory. It keeps its
 * own state so that an expansion runs once and can be stopped between tracks, and both helpers
 * treat CANCELLED as a state their later steps leave in place.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, tracks and the metadata that the playlist managers carry over when
 * they expand it. PlaylistLoader keeps it in the app's private files, PlaylistExpander builds its
 * tracks from string-array resources.
 */
class Playlist implements Serializable {
  private static final long serialVersionUID = 1L;

  String id;
  String title;
  List<AudioItem> tracks = new ArrayList<AudioItem>();

  String creator;
  String artwork;
  String summary;
  String category;
  int currentIndex;
  boolean repeat;
  boolean shuffle;
  long position;
  String options;
  String metadata;
  int flags;
  String extras;
  String description;
  String author;
  String source;
  String location;
  String image;
  String imageUrl;
  String folderPath;

  Playlist() {
  }

  Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * Reads a playlist and the time it was written from a private file, or writes them there.
   */
  static class PlaylistLoader {
    enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile so that a state set from another thread is seen by a running read, which then drops
     * its result.
     */
    volatile LoaderState state = LoaderState.PENDING;
    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * A missing file throws FileNotFoundException. A file that does not parse as a playlist sets
     * the loader failed.
     */
    void read(Context context, String filename) throws IOException {
      // A cancelled loader reads nothing and leaves playlist and timestamp as they were.
      if (!begin()) {
        return;
      }
      try (ObjectInputStream in = new ObjectInputStream(
          new BufferedInputStream(context.openFileInput(filename)))) {
        long written = in.readLong();
        Playlist read = (Playlist) in.readObject();
        // If state left RUNNING during the read, the data is discarded and the state set elsewhere
        // is kept.
        if (state == LoaderState.RUNNING) {
          timestamp = written;
          playlist = read;
          state = LoaderState.FINISHED;
        }
      } catch (ObjectStreamException | EOFException | ClassNotFoundException
          | ClassCastException e) {
        // Not a playlist file: the finally block marks the loader failed.
      } finally {
        // Runs after success too, but end only changes a RUNNING loader, so a finished read stays
        // FINISHED; a parse failure, or an IOException such as a missing file, leaves FAILED
        // before any exception propagates.
        end(LoaderState.FAILED);
      }
    }

    void write(Context context, String filename) throws IOException {
      // Its result is not checked, so a cancelled loader still writes the file while its state
      // stays CANCELLED.
      begin();
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
          context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
        timestamp = System.currentTimeMillis();
        out.writeLong(timestamp);
        out.writeObject(playlist);
        end(LoaderState.FINISHED);
      } finally {
        // After end(FINISHED) this has no effect; it marks FAILED only when an exception left the
        // loader RUNNING.
        end(LoaderState.FAILED);
      }
    }

    /**
     * Returns the playlist read from the file or given to the constructor, or null when neither
     * has happened.
     */
    Playlist getPlaylist(Context context) {
      return playlist;
    }

    /** Returns false when the loader was cancelled before it began. */
    private boolean begin() {
      if (state == LoaderState.CANCELLED) {
        return false;
      }
      state = LoaderState.RUNNING;
      return true;
    }

    /** Leaves a cancelled or finished state as it is. */
    private void end(LoaderState endState) {
      if (state == LoaderState.RUNNING) {
        state = endState;
      }
    }

    boolean isPending() {
      return state == LoaderState.PENDING;
    }

    boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    boolean isFailed() {
      return state == LoaderState.FAILED;
    }
  }

  /**
   * Builds a playlist with one track for each entry of the four arrays, appended to the tracks it
   * holds. The managers copy the source playlist's metadata into it before expanding.
   */
  static class PlaylistExpander extends Playlist {
    private static final long serialVersionUID = 1L;

    private transient volatile PlaylistLoader.LoaderState expanderState =
        PlaylistLoader.LoaderState.PENDING;

    PlaylistExpander(String id, String title) {
      super(id, title);
    }

    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                            String[] trackTypes) {
      // Only the first call expands; any later call, or one made after cancel, returns the
      // playlist unchanged.
      if (expanderState != PlaylistLoader.LoaderState.PENDING) {
        return this;
      }
      expanderState = PlaylistLoader.LoaderState.RUNNING;
      File musicFolder =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
      // titles, descriptions and trackTypes must be at least as long as files, or indexing them
      // throws. A cancel from another thread stops the loop before the next track, and the tracks
      // added so far stay. Example: files {"a.mp3"} gives one track whose path is a.mp3 inside the
      // music directory.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem item = new AudioItem();
        item.title = titles[i];
        item.description = descriptions[i];
        item.fileName = files[i];
        item.path = new File(musicFolder, files[i]).getPath();
        item.type = trackTypes[i];
        tracks.add(item);
      }
      return this;
    }

    Playlist build() {
      // A cancelled or never-started expander keeps its state; only a running one becomes
      // FINISHED.
      if (expanderState == PlaylistLoader.LoaderState.RUNNING) {
        expanderState = PlaylistLoader.LoaderState.FINISHED;
      }
      return this;
    }

    void cancel() {
      expanderState = PlaylistLoader.LoaderState.CANCELLED;
    }

    boolean isPending() {
      return expanderState == PlaylistLoader.LoaderState.PENDING;
    }

    boolean isRunning() {
      return expanderState == PlaylistLoader.LoaderState.RUNNING;
    }

    boolean isFinished() {
      return expanderState == PlaylistLoader.LoaderState.FINISHED;
    }

    boolean isCancelled() {
      return expanderState == PlaylistLoader.LoaderState.CANCELLED;
    }
  }
}
