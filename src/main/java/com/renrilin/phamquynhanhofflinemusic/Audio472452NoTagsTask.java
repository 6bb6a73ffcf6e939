/*
 * No-tags outcome for Audio472452. Audio472452.clearTrackState, updateTrackViews and
 * ensureDialogReady resolve to the static methods inherited from Audio471013, because this class
 * declares none of its own. The result is title and description from the item and empty strings
 * everywhere else.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Shows dialog 2 with only the item's title and description. The lookup fields are left empty.
 */
final class Audio472452NoTagsTask implements Runnable {
    final AudioItem item;
    final Audio472452 activity;

    Audio472452NoTagsTask(Audio472452 audio472452, AudioItem audioItem) {
        this.activity = audio472452;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio472452.clearTrackState(this.activity);
        // Unlike the lookup path, ensureDialogReady runs here before the fields are filled.
        Audio472452.ensureDialogReady(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoName = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.description;
        Audio472452.updateTrackViews(this.activity);
        // Set only after updateTrackViews and just before dialog 2 is requested. clearTrackState
        // had set it false.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
