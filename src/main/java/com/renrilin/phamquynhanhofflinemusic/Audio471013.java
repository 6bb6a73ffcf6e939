package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's name, artist and album tags in dialog 2.
 */
public class Audio471013 extends PlaylistScreen {
  String failedMediaId;
  String infoTitle;
  String infoName;
  String infoArtist;
  String infoAlbum;
  String infoExtra;
  String infoDescription;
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
    new MediaInfoLookup(item.path, new Audio471013$16(this, item)).start();
  }

  @Override
  String infoText() {
    return line(R.string.label_title, infoTitle) + line(R.string.label_name, infoName)
        + line(R.string.label_artist, infoArtist) + line(R.string.label_album, infoAlbum)
        + line(R.string.label_extra, infoExtra) + line(R.string.label_description, infoDescription);
  }

  static void access$3300(Audio471013 activity, AudioItem item, MediaInfo info) {
    activity.showTrackInfo(info == null ? null : info.path,
        tags -> new Audio471013$17(activity, item).onMediaIdData(new MediaIdData(tags)),
        new Audio471013$18(activity, item), new Audio471013$19(activity));
  }

  static void access$5100(Audio471013 activity) {
    activity.fillInfo();
  }

  static void access$5300(Audio471013 activity) {
    activity.infoTitle = "";
    activity.infoName = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoExtra = "";
    activity.infoDescription = "";
    activity.infoReady = false;
  }

  static void access$5500(Audio471013 activity) {
    activity.ensureInfoView();
  }
}
