/*
 * Single-method callback that is handed the TrackInfo read for a track.
 */
package com.renrilin.phamquynhanhofflinemusic;

interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
