/*
 * Lists a playlist through Audio471013_PlaylistManager. For a chosen track it starts a
 * MediaInfoLookup whose listener is bound to that track's item. The listener passes the result to
 * loadTrackResult, which gives showTrackInfo the found path (or null when there is no result) and
 * three outcomes: a tags callback, a no-tags task and an error task. Both success outcomes reset
 * the shared info fields with clearTrackState, refill them, call updateTrackViews and
 * ensureDialogReady, set infoReady and request dialog 2. infoText turns those same fields into the
 * dialog text.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's name, artist and album tags in dialog 2.
 */
public class Audio471013 extends PlaylistScreen {
  /**
   * Written by Audio471013LookupListener.onError. clearTrackState does not reset it, so it
   * outlives later lookups.
   */
  String failedMediaId;
  String infoTitle;
  String infoName;
  String infoArtist;
  String infoAlbum;
  String infoExtra;
  String infoDescription;
  /**
   * False after clearTrackState. It becomes true once a success outcome has filled the fields,
   * just before dialog 2 is requested.
   */
  boolean infoReady;

  @Override
  Intent createLoadIntent(String filename) {
    return Audio471013_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    return Audio471013_PlaylistManager.getPrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio471013_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    // A new listener is made on each call, so each result stays tied to the item its lookup was
    // started for.
    new MediaInfoLookup(item.path, new Audio471013LookupListener(this, item)).start();
  }

  @Override
  String infoText() {
    return line(R.string.label_title, infoTitle) + line(R.string.label_name, infoName)
        + line(R.string.label_artist, infoArtist) + line(R.string.label_album, infoAlbum)
        + line(R.string.label_extra, infoExtra) + line(R.string.label_description, infoDescription);
  }

  /**
   * This method is static, so Audio472452's method with the same shape hides it rather than
   * overriding it. Each listener calls its own class's version. Each time the tags callback runs,
   * it wraps the raw tags in a new MediaIdData and gives them to a fresh Audio471013TagsListener.
   */
  static void loadTrackResult(Audio471013 activity, AudioItem item, MediaInfo info) {
    activity.showTrackInfo(info == null ? null : info.path,
        tags -> new Audio471013TagsListener(activity, item).onMediaIdData(new MediaIdData(tags)),
        new Audio471013NoTagsTask(activity, item), new Audio471013ErrorTask(activity));
  }

  static void updateTrackViews(Audio471013 activity) {
    activity.fillInfo();
  }

  /**
   * Every field becomes an empty string rather than null, so no text from a previous track
   * remains. failedMediaId is not touched.
   */
  static void clearTrackState(Audio471013 activity) {
    activity.infoTitle = "";
    activity.infoName = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoExtra = "";
    activity.infoDescription = "";
    activity.infoReady = false;
  }

  static void ensureDialogReady(Audio471013 activity) {
    activity.ensureInfoView();
  }
}
