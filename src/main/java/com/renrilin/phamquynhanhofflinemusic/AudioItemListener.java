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
		// Only statuses UNREADABLE and NO_FILE record the message in lastError. Any other error is dropped.
		if (errorStatus == FileLookup.UNREADABLE || errorStatus == FileLookup.NO_FILE) {
			activity.lastError = errorMessage;
		}
	}
}
