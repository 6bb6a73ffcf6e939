package com.renrilin.phamquynhanhofflinemusic;

/**
 * Finds a track's file for Audio472457. A missing or unreadable file is reported to onError with the path
 * and the code, then onResult gets null.
 */
final class ItemRequest extends FileLookup {

  interface Listener {
    void onResult(ItemResult result);

    void onError(String url, int code);
  }

  private final Listener listener;

  ItemRequest(String path, Listener listener) {
    super(path);
    this.listener = listener;
  }

  @Override
  void report(int code) {
    if (code != FOUND) {
      listener.onError(path, code);
    }
    listener.onResult(code == FOUND ? new ItemResult(path) : null);
  }
}
