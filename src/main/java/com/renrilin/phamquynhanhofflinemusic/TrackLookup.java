package com.renrilin.phamquynhanhofflinemusic;

/**
 * Finds a track's file for Audio472461. A missing or unreadable file is reported to onError with the path
 * and the code, then onFound gets null.
 */
final class TrackLookup extends FileLookup {

  interface Listener {
    void onFound(LookupResult result);

    void onError(String source, int code);
  }

  private final Listener listener;

  TrackLookup(String path, Listener listener) {
    super(path);
    this.listener = listener;
  }

  @Override
  void report(int code) {
    if (code != FOUND) {
      listener.onError(path, code);
    }
    listener.onFound(code == FOUND ? new LookupResult(path) : null);
  }
}
