package com.renrilin.phamquynhanhofflinemusic;

/**
 * Finds a track's file for Audio472455. A missing or unreadable file is reported to onAddress with the path
 * and the code, then onLocation gets null.
 */
final class GeoLocator extends FileLookup {

  interface Listener {
    void onLocation(GeoLocation result);

    void onAddress(String address, int code);
  }

  private final Listener listener;

  GeoLocator(String path, Listener listener) {
    super(path);
    this.listener = listener;
  }

  @Override
  void report(int code) {
    if (code != FOUND) {
      listener.onAddress(path, code);
    }
    listener.onLocation(code == FOUND ? new GeoLocation(path) : null);
  }
}
