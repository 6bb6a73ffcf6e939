/*
 * Tags outcome for Audio472457, created by showItemResult's method reference for one item. It
 * closes dialog 3, resets every field, takes artist, album and year from TrackInfo, and leaves
 * comment blank. It sets showingTrackInfo before dialog 2 is requested.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class Audio472457TagsListener implements TrackInfoListener {
  private final AudioItem item;
  private final Audio472457 audio;

  Audio472457TagsListener(Audio472457 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Title and location always come from the item. When trackInfo is null, artist, album and year
   * fall back to empty strings. Views refresh after the fields are filled.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    audio.removeDialog(3);

    audio.resetTrackInfo();

    audio.infoTitle = item.title;
    
    if (trackInfo != null)
    {
      // Copied as given, so a null artist, album or year inside TrackInfo stays null.
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    audio.infoComment = "";

    audio.infoLocation = item.path;

    audio.fillTrackInfo();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoViews();

    audio.showDialog(2);
  }
}
