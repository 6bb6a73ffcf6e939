/*
 * Same adapter as TrackFetcher with another Listener: errors pass to onError, and a found path
 * becomes a LookupResult, or null.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The track file lookup of Audio472461.
 */
final class TrackLookup extends FileLookup {

  interface Listener {
    void onFound(LookupResult result);

    void onError(String source, int code);
  }

  TrackLookup(String path, Listener listener) {
    super(path, listener::onError, found -> listener.onFound(found == null ? null : new LookupResult(found)));
  }
}
