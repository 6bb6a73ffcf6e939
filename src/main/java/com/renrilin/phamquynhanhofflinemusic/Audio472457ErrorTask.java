/*
 * Error outcome for Audio472457. The info fields and showingTrackInfo keep their earlier values,
 * and no dialog 2 is requested.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.widget.Toast;

final class Audio472457ErrorTask implements Runnable
{
  private final Audio472457 audio;

  Audio472457ErrorTask(Audio472457 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
