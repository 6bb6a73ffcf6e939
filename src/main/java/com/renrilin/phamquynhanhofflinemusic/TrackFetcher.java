/*
 * Adapts FileLookup to its Listener: errors go straight to onError, and a found path arrives
 * wrapped in a TrackResult, or as null.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The track file lookup of Audio472459.
 */
final class TrackFetcher extends FileLookup {

  interface Listener {
    void onResult(TrackResult result);

    void onError(String errorMessage, int code);
  }

  TrackFetcher(String path, Listener listener) {
    super(path, listener::onError, found -> listener.onResult(found == null ? null : new TrackResult(found)));
  }
}
