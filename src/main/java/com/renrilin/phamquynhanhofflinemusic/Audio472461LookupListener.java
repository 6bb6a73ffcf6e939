/*
 * One listener exists per TrackLookup. onFound uses the static Audio472461.loadTrackResult, which
 * also accepts null and then passes a null path. onError only stores text.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * Lookup callback bound to one AudioItem. Only the found result is forwarded to the outer activity
 * with that item.
 */
final class Audio472461LookupListener implements TrackLookup.Listener
{
	final Audio472461 outer;
	final AudioItem item;
	
	Audio472461LookupListener(Audio472461 audio472461, AudioItem audioitem)
	{
		this.outer = audio472461;
		item = audioitem;		
	}
	
	@Override
	public final void onFound(LookupResult found_item) {
		Audio472461.loadTrackResult(this.outer, item, found_item);
	}
	
	@Override
	public final void onError(String source, int status_code)
	{
		// Only codes UNREADABLE and NO_FILE record the failing source; other error codes are ignored.
		if (status_code == FileLookup.UNREADABLE || status_code == FileLookup.NO_FILE)
			this.outer.failedSource = source;
	}
}
