/*
 * Lists a playlist through Audio472461_PlaylistManager. For a chosen track it starts a TrackLookup
 * whose listener is bound to that track's item. loadTrackResult gives showTrackInfo the
 * LookupResult's path, or null without one, along with the tags callback, the no-tags task and the
 * error task. Both success outcomes reset the fields with clearTrackState, take title and path
 * from the item, refresh the views, set infoDialogRequested and request dialog 2. infoText shows
 * title, artist, album, genre, comment and path, in that order.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's tags and path in dialog 2.
 */
public class Audio472461 extends PlaylistScreen {
  /**
   * Written by Audio472461LookupListener.onError. clearTrackState does not reset it.
   */
  String failedSource;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  /**
   * False after clearTrackState. It becomes true once an outcome has filled the fields, before
   * dialog 2 is requested.
   */
  boolean infoDialogRequested;

  @Override
  Intent createLoadIntent(String filename) {
    return Audio472461_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    return Audio472461_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio472461_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    new TrackLookup(item.path, new Audio472461LookupListener(this, item)).start();
  }

  @Override
  String infoText() {
    return line(R.string.label_title, infoTitle) + line(R.string.label_artist, infoArtist)
        + line(R.string.label_album, infoAlbum) + line(R.string.label_genre, infoGenre)
        + line(R.string.label_comment, infoComment) + line(R.string.label_path, infoPath);
  }

  static void loadTrackResult(Audio472461 activity, AudioItem item, LookupResult result) {
    activity.showTrackInfo(result == null ? null : result.path,
        new Audio472461TagsListener(activity, item)::onTrackInfo,
        new Audio472461NoTagsTask(activity, item), new Audio472461ErrorTask(activity));
  }

  static void updateTrackViews(Audio472461 activity) {
    activity.fillInfo();
  }

  /**
   * Every field becomes an empty string rather than null. failedSource is left as it was.
   */
  static void clearTrackState(Audio472461 activity) {
    activity.infoTitle = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = "";
    activity.infoDialogRequested = false;
  }

  static void ensureDialogReady(Audio472461 activity) {
    activity.ensureInfoView();
  }
}
