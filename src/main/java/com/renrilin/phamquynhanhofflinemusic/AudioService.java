/*
 * Holds the latest playlist in one volatile static field, so a thread reading it sees whichever
 * playlist was loaded or expanded last.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Keeps the playlist that playback would use, as the playlist managers hand it over.
 */
final class AudioService {
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
