/*
 * Adapts FileLookup's callbacks to Listener: onAddress gets the path and error code, and
 * onLocation gets a GeoLocation or null.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The track file lookup of Audio472455.
 */
final class GeoLocator extends FileLookup {

  interface Listener {
    void onLocation(GeoLocation result);

    void onAddress(String address, int code);
  }

  GeoLocator(String path, Listener listener) {
    super(path, listener::onAddress, found -> listener.onLocation(found == null ? null : new GeoLocation(found)));
  }
}
