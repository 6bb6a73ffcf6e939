/*
 * Lists a playlist through Audio472457_PlaylistManager. For a chosen track it starts an
 * ItemRequest whose listener calls showItemResult. showItemResult gives showTrackInfo the result's
 * path, or null without one, along with the tags, no-tags and error handlers. Unlike the sibling
 * screens, the helpers here are instance methods: resetTrackInfo blanks the fields that the
 * handlers refill, and fillTrackInfo and refreshTrackInfoViews call fillInfo and ensureInfoView.
 * infoText shows title, artist, album, year, comment and path, in that order.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Intent;

/**
 * Lists its playlist and shows a track's tags and location in dialog 2.
 */
public class Audio472457 extends PlaylistScreen {
  /**
   * Written by Audio472457LookupListener.onError. resetTrackInfo leaves it alone.
   */
  String failedUrl;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoComment;
  String infoLocation;
  /**
   * False after resetTrackInfo. It becomes true once a handler has filled the fields, before
   * dialog 2 is requested.
   */
  boolean showingTrackInfo;

  @Override
  Intent createLoadIntent(String filename) {
    return Audio472457_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String managerPrefix() {
    return Audio472457_PlaylistManager.getPackagePrefix();
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio472457_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  void lookUp(AudioItem item) {
    new ItemRequest(item.path, new Audio472457LookupListener(this, item)).start();
  }

  @Override
  String infoText() {
    return line(R.string.label_title, infoTitle) + line(R.string.label_artist, infoArtist)
        + line(R.string.label_album, infoAlbum) + line(R.string.label_year, infoYear)
        + line(R.string.label_comment, infoComment) + line(R.string.label_path, infoLocation);
  }

  void showItemResult(AudioItem item, ItemResult result) {
    showTrackInfo(result == null ? null : result.path,
        new Audio472457TagsListener(this, item)::onTrackInfo,
        new Audio472457NoTagsTask(this, item), new Audio472457ErrorTask(this));
  }

  void resetTrackInfo() {
    infoTitle = "";
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoComment = "";
    infoLocation = "";
    showingTrackInfo = false;
  }

  void fillTrackInfo() {
    fillInfo();
  }

  void refreshTrackInfoViews() {
    ensureInfoView();
  }
}
