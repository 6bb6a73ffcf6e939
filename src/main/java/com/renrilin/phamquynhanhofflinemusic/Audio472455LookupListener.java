/*
 * Links one GeoLocator back to the activity and the item it was started for. onLocation forwards
 * to loadTrackResult, which also accepts null. onAddress only stores text and never opens a dialog
 * or a toast.
 */
package com.renrilin.phamquynhanhofflinemusic;

		final class Audio472455LookupListener implements GeoLocator.Listener {
			final Audio472455 activity;
			final AudioItem item;

			Audio472455LookupListener(Audio472455 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onLocation(GeoLocation geoloc) {
				Audio472455.loadTrackResult(activity, item, geoloc);
			}

			@Override
			public final void onAddress(String addr, int status) {
				switch (status)
				{
				// Only status NO_FILE or UNREADABLE stores the address on the activity. Any other status leaves
				// it unchanged.
				case FileLookup.NO_FILE:
				case FileLookup.UNREADABLE:
					activity.address = addr;
					return;
				}
			}
		};
