package com.renrilin.phamquynhanhofflinemusic;

/**
 * Finds a track's file for Audio471013 and Audio472452. A missing or unreadable file is reported to onError with the path
 * and the code, then onMediaInfo gets null.
 */
final class MediaInfoLookup extends FileLookup {

  interface Listener {
    void onMediaInfo(MediaInfo result);

    void onError(String mediaIdentifier, int code);
  }

  private final Listener listener;

  MediaInfoLookup(String path, Listener listener) {
    super(path);
    this.listener = listener;
  }

  @Override
  void report(int code) {
    if (code != FOUND) {
      listener.onError(path, code);
    }
    listener.onMediaInfo(code == FOUND ? new MediaInfo(path) : null);
  }
}
