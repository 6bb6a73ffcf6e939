/*
 * No-tags outcome for Audio472455. It resets the fields, calls ensureDialogReady, fills file name
 * and path from the item, refreshes the views, sets trackInfoRequested and requests dialog 2.
 */
package com.renrilin.phamquynhanhofflinemusic;

		final class Audio472455NoTagsTask implements Runnable {
			final Audio472455 activity;
			final AudioItem item;

			Audio472455NoTagsTask(Audio472455 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void run() {
				activity.removeDialog(3);
				Audio472455.clearTrackState(activity);
				// ensureDialogReady runs before any field is filled here. The tags path calls it
				// after filling the fields.
				Audio472455.ensureDialogReady(activity);
				// No metadata is available on this path, so only the file name and path are
				// filled. The other track fields are empty strings.
				activity.trackFileName = item.fileName;
				activity.trackTitle = "";
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackComment = "";
				activity.trackPath = item.path;
				Audio472455.updateTrackViews(activity);
				activity.trackInfoRequested = true;
				activity.showDialog(2);
			}
		};
