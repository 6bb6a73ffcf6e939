/*
 * Callback interface that receives one MediaIdData per call.
 */
package com.renrilin.phamquynhanhofflinemusic;

interface MediaIdDataListener {
  void onMediaIdData(MediaIdData mediaIdData);
}
