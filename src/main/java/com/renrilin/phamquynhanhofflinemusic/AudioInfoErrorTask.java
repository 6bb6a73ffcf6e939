/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {

	final Audio472459 activity;

	AudioInfoErrorTask(Audio472459 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
