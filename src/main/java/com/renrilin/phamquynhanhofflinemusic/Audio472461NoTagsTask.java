/*
 * No-tags outcome for Audio472461. It runs after showTrackInfo chooses it and needs only the
 * stored item.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class Audio472461NoTagsTask implements Runnable
{
	final Audio472461 outer;
	final AudioItem item;
	
	Audio472461NoTagsTask(Audio472461 audio472461, AudioItem audioitem)
	{
		this.outer = audio472461;
		item = audioitem;		
	}
	
	/**
	 * Shows the info dialog with only title and path. Artist, album, genre and comment are
	 * blanked.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio472461.clearTrackState(this.outer);
		// ensureDialogReady runs before the fields are filled here. The tags path calls it after
		// filling them.
		Audio472461.ensureDialogReady(this.outer);
		outer.infoTitle = item.title;
		
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoPath = item.path;
		Audio472461.updateTrackViews(this.outer);
		// Set after updateTrackViews and before dialog 2 is requested. clearTrackState had made it
		// false.
		this.outer.infoDialogRequested = true;		
		outer.showDialog(2);
	}
}
