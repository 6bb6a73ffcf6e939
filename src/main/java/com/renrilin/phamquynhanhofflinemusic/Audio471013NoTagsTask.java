/*
 * Outcome for a track that has no tags. It needs nothing from the lookup, only the item it was
 * built with. Because clearTrackState has already blanked every field, setting name, artist, album
 * and extra to empty strings again changes nothing. Only title and description receive item
 * values.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Shows dialog 2 with only the item's title and description. The lookup fields are left empty.
 */
final class Audio471013NoTagsTask implements Runnable {
    final AudioItem item;
    final Audio471013 activity;

    Audio471013NoTagsTask(Audio471013 audio471013, AudioItem audioItem) {
        this.activity = audio471013;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio471013.clearTrackState(this.activity);
        // Unlike the lookup path, ensureDialogReady runs here before the fields are filled.
        Audio471013.ensureDialogReady(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoName = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.description;
        Audio471013.updateTrackViews(this.activity);
        // infoReady was set false by clearTrackState. It turns true only after the views are
        // refreshed and just before dialog 2 is requested.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
