/*
 * Handles the tags that loadTrackResult wraps in a MediaIdData. The steps mirror the no-tags task:
 * close dialog 3, reset the fields, fill title and description from the item, and fill name,
 * artist and album from the tags. It then refreshes the views and sets infoReady. Finally it calls
 * ensureDialogReady and requests dialog 2.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio471013TagsListener implements MediaIdDataListener {
    final AudioItem item;
    final Audio471013 activity;

    Audio471013TagsListener(Audio471013 audio471013, AudioItem audioItem) {
        this.activity = audio471013;
        this.item = audioItem;
    }

    @Override
    public final void onMediaIdData(MediaIdData mediaIdData) {
        this.activity.removeDialog(3);
        Audio471013.clearTrackState(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result clears name, artist and album to empty strings instead of leaving earlier
        // values.
        if (mediaIdData != null) {
            // Tag values are copied as given, so a null name, artist or album inside MediaIdData
            // reaches infoText as null, not as an empty string.
            this.activity.infoName = mediaIdData.name;
            this.activity.infoArtist = mediaIdData.artist;
            this.activity.infoAlbum = mediaIdData.album;
        } else {
            this.activity.infoName = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        // Extra is blank on both success paths. Nothing shown here fills it.
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.description;
        Audio471013.updateTrackViews(this.activity);
        // infoReady is set before dialog 2 is requested.
        this.activity.infoReady = true;
        Audio471013.ensureDialogReady(this.activity);
        this.activity.showDialog(2);
    }
}
