/*
 * No-tags outcome for Audio472457. Year and comment stay blank, and refreshTrackInfoViews runs
 * before any field is set. The tags path runs it last.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class Audio472457NoTagsTask implements Runnable {
  private final AudioItem item;
  private final Audio472457 audio;

  Audio472457NoTagsTask(Audio472457 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {

    // Title and location come from the item and every other field is blanked. Views refresh before
    // the fields are set.
    audio.removeDialog(3);

    audio.resetTrackInfo();

    audio.refreshTrackInfoViews();
    
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoComment = "";

    audio.infoLocation = item.path;

    audio.fillTrackInfo();
    // Set after fillTrackInfo and before dialog 2 is requested. resetTrackInfo had made it false.
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
