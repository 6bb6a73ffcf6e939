/*
 * Snapshot of a TrackInfo's title, artist and album, taken once when the object is built.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The name, artist and album tags of a track's file.
 */
final class MediaIdData {
  final String name;
  final String artist;
  final String album;

  MediaIdData(TrackInfo info) {
    this.name = info.title;
    this.artist = info.artist;
    this.album = info.album;
  }
}
