/*
 * Immutable holder of the path a TrackLookup found readable.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What TrackLookup found: the track file's path.
 */
final class LookupResult {
  final String path;

  LookupResult(String path) {
    this.path = path;
  }
}
