/*
 * Lists a playlist through Audio472459_PlaylistManager. For a chosen track it starts a
 * TrackFetcher with an AudioItemListener bound to that item. loadTrackResult gives showTrackInfo
 * the TrackResult's path, or null without one, along with an AudioInfoResultListener's
 * onTrackInfo, an AudioItemUpdateTask and an AudioInfoErrorTask. clearTrackState, updateTrackViews
 * and ensureDialogReady are static entry points over the shared fields and the base class's
 * fillInfo and ensureInfoView. infoText turns those fields into the dialog text.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's tags and image in dialog 2.
 */
public class Audio472459 extends PlaylistScreen {
  /**
   * clearTrackState does not reset it.
   */
  String lastError;
  String trackName;
  String albumName;
  String artistName;
  String genreName;
  String extraInfo;
  String imageUrl;
  /**
   * clearTrackState sets it false.
   */
  boolean hasDetails;

  @Override
  Intent createLoadIntent(String filename) {
    return Audio472459_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    return Audio472459_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio472459_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    new TrackFetcher(item.path, new AudioItemListener(this, item)).start();
  }

  @Override
  String infoText() {
    // The display order is title, artist, album, genre, extra, image, which is not the order the
    // fields are declared in. trackName appears under the title label.
    return line(R.string.label_title, trackName) + line(R.string.label_artist, artistName)
        + line(R.string.label_album, albumName) + line(R.string.label_genre, genreName)
        + line(R.string.label_extra, extraInfo) + line(R.string.label_image, imageUrl);
  }

  static void loadTrackResult(Audio472459 activity, AudioItem item, TrackResult track) {
    activity.showTrackInfo(track == null ? null : track.path,
        new AudioInfoResultListener(activity, item)::onTrackInfo,
        new AudioItemUpdateTask(activity, item), new AudioInfoErrorTask(activity));
  }

  /**
   * Every field becomes an empty string rather than null. lastError is not touched.
   */
  static void clearTrackState(Audio472459 activity) {
    activity.trackName = "";
    activity.albumName = "";
    activity.artistName = "";
    activity.genreName = "";
    activity.extraInfo = "";
    activity.imageUrl = "";
    activity.hasDetails = false;
  }

  static void updateTrackViews(Audio472459 activity) {
    activity.fillInfo();
  }

  static void ensureDialogReady(Audio472459 activity) {
    activity.ensureInfoView();
  }
}
