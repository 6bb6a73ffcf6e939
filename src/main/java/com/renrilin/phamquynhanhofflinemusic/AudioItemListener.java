package com.renrilin.phamquynhanhofflinemusic;

/**
 * Forwards fetched track results to the activity.
 */
final class AudioItemListener implements TrackFetcher.Listener {

	final Audio472459 activity;
	final AudioItem item;

	AudioItemListener(Audio472459 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult track) {
		Audio472459.loadTrackResult(activity, item, track);
	}

	@Override
	public final void onError(String errorMessage, int errorStatus) {
		// Only statuses -3 and -1 record the message in lastError. Any other error is dropped.
		if (errorStatus == -3 || errorStatus == -1) {
			activity.lastError = errorMessage;
		}
	}
}
