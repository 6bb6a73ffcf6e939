/*
 * Error outcome for Audio472461. It leaves the info fields and infoDialogRequested unchanged and
 * never requests dialog 2.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

final class Audio472461ErrorTask
implements Runnable
{
	final Audio472461 outer;

	Audio472461ErrorTask(Audio472461 audio472461)
	{
		this.outer = audio472461;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
