/*
 * Adapts FileLookup's callbacks to Listener: onError gets the path and error code, and onMediaInfo
 * gets a MediaInfo or null, both on the lookup thread.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * The track file lookup of Audio471013 and Audio472452.
 */
final class MediaInfoLookup extends FileLookup {

  interface Listener {
    void onMediaInfo(MediaInfo result);

    void onError(String mediaIdentifier, int code);
  }

  MediaInfoLookup(String path, Listener listener) {
    super(path, listener::onError, found -> listener.onMediaInfo(found == null ? null : new MediaInfo(found)));
  }
}
