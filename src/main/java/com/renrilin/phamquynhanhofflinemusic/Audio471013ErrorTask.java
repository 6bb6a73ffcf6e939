/*
 * Error outcome passed to showTrackInfo. It changes no info fields and does not set infoReady or
 * request dialog 2, so the previous track's values stay in place.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

final class Audio471013ErrorTask implements Runnable {
    final Audio471013 activity;

    Audio471013ErrorTask(Audio471013 audio471013) {
        this.activity = audio471013;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
