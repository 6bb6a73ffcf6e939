package com.renrilin.phamquynhanhofflinemusic;

		final class Audio472455$17 implements TrackInfoListener {
			final Audio472455 activity;
			final AudioItem item;

			Audio472455$17(Audio472455 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo metadata) {
				activity.removeDialog(3);
				Audio472455.access$5300(activity);
				activity.trackFileName = item.fileName;
				// Null metadata leaves title, artist and album as empty strings rather than null.
				// All track fields are set before dialog 2 is shown.
				if (metadata != null) {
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
				Audio472455.access$5100(activity);
				activity.trackInfoRequested = true;
				Audio472455.access$5500(activity);
				activity.showDialog(2);
			}
		};
