/*
 * Links one MediaInfoLookup back to the activity and the item it was created for. onMediaInfo
 * sends the result to Audio471013.loadTrackResult, which also accepts null and then passes a null
 * path on. onError only remembers the identifier. It starts no outcome, so that path changes no
 * dialog and shows no toast.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Receives the media lookup result for a single item.
 */
final class Audio471013LookupListener implements MediaInfoLookup.Listener {
    final AudioItem item;
    final Audio471013 activity;

    Audio471013LookupListener(Audio471013 audio471013, AudioItem audioItem) {
        this.activity = audio471013;
        this.item = audioItem;
    }

    @Override
    public final void onError(String mediaIdentifier, int error) {
        // Only errors UNREADABLE and NO_FILE record the failed id. Every other code is ignored.
        switch (error) {
            case FileLookup.UNREADABLE:
            case FileLookup.NO_FILE:
                this.activity.failedMediaId = mediaIdentifier;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onMediaInfo(MediaInfo resultInfo) {
        Audio471013.loadTrackResult(this.activity, this.item, resultInfo);
    }
}
