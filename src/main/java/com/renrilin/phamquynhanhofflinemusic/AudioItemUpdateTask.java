/*
 * Runnable that fills the activity's track fields from the item alone, blanking album, artist,
 * genre and extra info. It then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class AudioItemUpdateTask implements Runnable {

	final Audio472459 activity;
	final AudioItem item;

	AudioItemUpdateTask(Audio472459 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio472459.clearTrackState(activity);
		Audio472459.ensureDialogReady(activity);
		activity.trackName = item.title;
		activity.albumName = "";
		activity.artistName = "";
		activity.genreName = "";
		activity.extraInfo = "";
		activity.imageUrl = item.imageUrl;
		Audio472459.updateTrackViews(activity);
		activity.hasDetails = true;
		activity.showDialog(2);
	}
}
