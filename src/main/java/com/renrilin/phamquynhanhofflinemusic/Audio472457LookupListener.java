/*
 * Each ItemRequest gets its own listener holding the item, so a result reaches showItemResult with
 * the right track. Neither callback writes the info fields directly. Only onResult can lead to
 * dialog 2, and onError changes no dialog.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Passes an item request's result to the activity for the item it was created with. Errors only
 * record the URL.
 */
final class Audio472457LookupListener implements ItemRequest.Listener {
  private final AudioItem item;
  private final Audio472457 audio;

  Audio472457LookupListener(Audio472457 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    audio.showItemResult(item, result);
  }

  @Override
  public final void onError(String url, int errorCategory)
  {
    // Only these two error categories keep the URL.
    if (errorCategory != FileLookup.UNREADABLE && errorCategory != FileLookup.NO_FILE)
    {
      return;
    }
    // Overwrites any earlier failed URL; a null url clears it.
    audio.failedUrl = url;
  }
}
