/*
 * Error outcome for Audio472455. The track fields and trackInfoRequested keep their earlier
 * values, and dialog 2 is not requested.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

		final class Audio472455ErrorTask implements Runnable {
			final Audio472455 activity;

			Audio472455ErrorTask(Audio472455 activity) {
				this.activity = activity;
			}

			@Override
			public final void run() {
				activity.removeDialog(3);
				// Dialog 3 is removed before the message appears.
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		};
