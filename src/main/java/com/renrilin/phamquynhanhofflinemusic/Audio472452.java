/*
 * Reuses Audio471013's info fields, infoText and static helpers. Playlist calls go to
 * Audio472452_PlaylistManager, and lookups use this class's own listener and outcome classes. Its
 * static loadTrackResult hides the parent's, so Audio472452LookupListener reaches this version.
 * This version builds Audio472452's tags, no-tags and error handlers instead of Audio471013's.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Audio471013's screen with its own playlist manager and callbacks.
 */
public class Audio472452 extends Audio471013 {

  @Override
  Intent createLoadIntent(String filename) {
    return Audio472452_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    // Uses getPackagePrefix where the parent's manager uses getPrefix.
    return Audio472452_PlaylistManager.getPackagePrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio472452_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    new MediaInfoLookup(item.path, new Audio472452LookupListener(this, item)).start();
  }

  static void loadTrackResult(Audio472452 activity, AudioItem item, MediaInfo info) {
    activity.showTrackInfo(info == null ? null : info.path,
        tags -> new Audio472452TagsListener(activity, item).onMediaIdData(new MediaIdData(tags)),
        new Audio472452NoTagsTask(activity, item), new Audio472452ErrorTask(activity));
  }
}
