/*
 * Holds one path, fixed at construction; TrackFetcher never builds it from null.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What TrackFetcher found: the track file's path.
 */
final class TrackResult {
  final String path;

  TrackResult(String path) {
    this.path = path;
  }
}
