/*
 * Tags outcome for Audio472452, created afresh each time loadTrackResult's callback runs. It
 * closes dialog 3 and resets the inherited fields through Audio471013's static helpers. Title and
 * description come from the item, and name, artist and album come from the MediaIdData. It then
 * refreshes the views, sets infoReady and requests dialog 2 after ensureDialogReady.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio472452TagsListener implements MediaIdDataListener {
    final AudioItem item;
    final Audio472452 activity;

    Audio472452TagsListener(Audio472452 audio472452, AudioItem audioItem) {
        this.activity = audio472452;
        this.item = audioItem;
    }

    @Override
    public final void onMediaIdData(MediaIdData mediaIdData) {
        this.activity.removeDialog(3);
        Audio472452.clearTrackState(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result clears name, artist and album to empty strings instead of leaving earlier
        // values.
        if (mediaIdData != null) {
            // Copied as given, so a null tag inside MediaIdData stays null in the field.
            this.activity.infoName = mediaIdData.name;
            this.activity.infoArtist = mediaIdData.artist;
            this.activity.infoAlbum = mediaIdData.album;
        } else {
            this.activity.infoName = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        // Extra is never filled on this path.
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.description;
        Audio472452.updateTrackViews(this.activity);
        // infoReady is set before dialog 2 is requested.
        this.activity.infoReady = true;
        Audio472452.ensureDialogReady(this.activity);
        this.activity.showDialog(2);
    }
}
