/*
 * Error outcome for Audio472452's lookups. It leaves the inherited info fields and infoReady
 * untouched and never requests dialog 2, so earlier track values remain.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

final class Audio472452ErrorTask implements Runnable {
    final Audio472452 activity;

    Audio472452ErrorTask(Audio472452 audio472452) {
        this.activity = audio472452;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
