/*
 * Tags outcome for Audio472455, reached through the method reference built in loadTrackResult. It
 * closes dialog 3 and resets the fields. File name and path come from the item, and title, artist
 * and album come from TrackInfo. Comment stays blank. The views are refreshed before
 * ensureDialogReady.
 */
package com.renrilin.phamquynhanhofflinemusic;

		final class Audio472455TagsListener implements TrackInfoListener {
			final Audio472455 activity;
			final AudioItem item;

			Audio472455TagsListener(Audio472455 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo metadata) {
				activity.removeDialog(3);
				Audio472455.clearTrackState(activity);
				activity.trackFileName = item.fileName;
				// Null metadata leaves title, artist and album as empty strings rather than null.
				// All track fields are set before dialog 2 is shown.
				if (metadata != null) {
					// Copied as given, so a null title, artist or album inside TrackInfo stays
					// null.
					activity.trackTitle = metadata.title;
					activity.trackArtist = metadata.artist;
					activity.trackAlbum = metadata.album;
				} else {
					activity.trackTitle = "";
					activity.trackArtist = "";
					activity.trackAlbum = "";
				}
				activity.trackComment = "";
				activity.trackPath = item.path;
				Audio472455.updateTrackViews(activity);
				activity.trackInfoRequested = true;
				Audio472455.ensureDialogReady(activity);
				activity.showDialog(2);
			}
		};
