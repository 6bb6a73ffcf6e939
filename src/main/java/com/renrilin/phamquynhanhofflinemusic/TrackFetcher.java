package com.renrilin.phamquynhanhofflinemusic;

/**
 * Finds a track's file for Audio472459. A missing or unreadable file is reported to onError with the path
 * and the code, then onResult gets null.
 */
final class TrackFetcher extends FileLookup {

  interface Listener {
    void onResult(TrackResult result);

    void onError(String errorMessage, int code);
  }

  private final Listener listener;

  TrackFetcher(String path, Listener listener) {
    super(path);
    this.listener = listener;
  }

  @Override
  void report(int code) {
    if (code != FOUND) {
      listener.onError(path, code);
    }
    listener.onResult(code == FOUND ? new TrackResult(path) : null);
  }
}
