/*
 * Lists a playlist through Audio472455_PlaylistManager. For a chosen track it starts a GeoLocator
 * whose listener is bound to that track's item. loadTrackResult gives showTrackInfo the
 * GeoLocation's path, or null without one, along with the tags callback, the no-tags task and the
 * error task. Both success outcomes reset the track fields, take file name and path from the item,
 * refresh the views, set trackInfoRequested and request dialog 2. infoText shows file, title,
 * artist, album, comment and path, in that order.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's file, tags and path in dialog 2.
 */
public class Audio472455 extends PlaylistScreen {
  /**
   * Written by Audio472455LookupListener.onAddress. clearTrackState does not reset it.
   */
  String address;
  String trackFileName;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackComment;
  String trackPath;
  /**
   * False after clearTrackState. It becomes true once an outcome has filled the fields, before
   * dialog 2 is requested.
   */
  boolean trackInfoRequested;

  @Override
  Intent createLoadIntent(String filename) {
    return Audio472455_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    return Audio472455_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio472455_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    new GeoLocator(item.path, new Audio472455LookupListener(this, item)).start();
  }

  @Override
  String infoText() {
    return line(R.string.label_file, trackFileName) + line(R.string.label_title, trackTitle)
        + line(R.string.label_artist, trackArtist) + line(R.string.label_album, trackAlbum)
        + line(R.string.label_comment, trackComment) + line(R.string.label_path, trackPath);
  }

  static void loadTrackResult(Audio472455 activity, AudioItem item, GeoLocation location) {
    activity.showTrackInfo(location == null ? null : location.path,
        new Audio472455TagsListener(activity, item)::onTrackInfo,
        new Audio472455NoTagsTask(activity, item), new Audio472455ErrorTask(activity));
  }

  static void updateTrackViews(Audio472455 activity) {
    activity.fillInfo();
  }

  static void clearTrackState(Audio472455 activity) {
    activity.trackFileName = "";
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackComment = "";
    activity.trackPath = "";
    activity.trackInfoRequested = false;
  }

  static void ensureDialogReady(Audio472455 activity) {
    activity.ensureInfoView();
  }
}
