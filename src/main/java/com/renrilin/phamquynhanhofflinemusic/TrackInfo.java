/*
 * Reads five tags from a local path with MediaMetadataRetriever into a plain mutable holder whose
 * fields stay null for missing tags.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
final class TrackInfo {
  String title;
  String artist;
  String album;
  String genre;
  String year;

  /**
   * Returns null when the file has no tags. A file that cannot be read throws.
   */
  static TrackInfo read(String path) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      TrackInfo info = new TrackInfo();
      info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // extractMetadata gives null for an absent key, so the file counts as tagged when any one of
      // the five is present.
      boolean tagged = info.title != null || info.artist != null || info.album != null
          || info.genre != null || info.year != null;
      return tagged ? info : null;
    } finally {
      // Released in finally so the retriever's native resources are freed even when setDataSource
      // throws.
      retriever.release();
    }
  }
}
