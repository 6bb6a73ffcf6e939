/*
 * Immutable holder of the path MediaInfoLookup found readable.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What MediaInfoLookup found: the track file's path.
 */
final class MediaInfo {
  final String path;

  MediaInfo(String path) {
    this.path = path;
  }
}
