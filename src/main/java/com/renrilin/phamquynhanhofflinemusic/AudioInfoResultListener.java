/*
 * Receives track info for one item and fills the activity's track fields with the item's title and
 * image, using blank album, artist and genre when info is null. It then refreshes the views, marks
 * details present and replaces dialog 3 with dialog 2.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class AudioInfoResultListener implements TrackInfoListener {

	final Audio472459 activity;
	final AudioItem item;

	AudioInfoResultListener(Audio472459 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio472459.clearTrackState(activity);
		activity.trackName = item.title;
		if (info != null) {
			activity.albumName = info.album;
			activity.artistName = info.artist;
			activity.genreName = info.genre;
		} else {
			activity.albumName = "";
			activity.artistName = "";
			activity.genreName = "";
		}
		activity.extraInfo = "";
		activity.imageUrl = item.imageUrl;
		Audio472459.updateTrackViews(activity);
		activity.hasDetails = true;
		Audio472459.ensureDialogReady(activity);
		activity.showDialog(2);
	}
}
