/*
 * Connects one MediaInfoLookup back to an Audio472452 and the item it was started for. onMediaInfo
 * reaches Audio472452.loadTrackResult, not the parent's hidden version. onError writes only the
 * inherited failedMediaId field. It starts no outcome and changes no dialog.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Receives the media lookup result for a single item.
 */
final class Audio472452LookupListener implements MediaInfoLookup.Listener {
    final AudioItem item;
    final Audio472452 activity;

    Audio472452LookupListener(Audio472452 audio472452, AudioItem audioItem) {
        this.activity = audio472452;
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
        Audio472452.loadTrackResult(this.activity, this.item, resultInfo);
    }
}
