/*
 * Adapts FileLookup's callbacks to Listener: onError gets the path and error code, and onResult
 * gets an ItemResult or null.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The track file lookup of Audio472457.
 */
final class ItemRequest extends FileLookup {

  interface Listener {
    void onResult(ItemResult result);

    void onError(String url, int code);
  }

  ItemRequest(String path, Listener listener) {
    super(path, listener::onError, found -> listener.onResult(found == null ? null : new ItemResult(found)));
  }
}
