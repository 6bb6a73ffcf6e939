/*
 * Tags outcome for Audio472461, made by loadTrackResult's method reference for one item. It closes
 * dialog 3 and resets the fields. Title and path come from the item, and artist, album and genre
 * come from TrackInfo. It then calls ensureDialogReady before dialog 2 is requested.
 */
package com.renrilin.phamquynhanhofflinemusic;

final class Audio472461TagsListener implements TrackInfoListener
{
	final Audio472461 outer;
	final AudioItem item;
	
	Audio472461TagsListener(Audio472461 audio472461, AudioItem audioitem)
	{
		this.outer = audio472461;
		item = audioitem;		
	}
	
	/**
	 * Fields are filled before showDialog so the dialog reads this track's values. A null result
	 * blanks artist, album and genre so that stale values are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		Audio472461.clearTrackState(this.outer);
		outer.infoTitle = item.title;
		
		if (result != null)
		{
			// Copied as given, so a null artist, album or genre inside TrackInfo stays null.
			this.outer.infoArtist = result.artist;
			this.outer.infoAlbum = result.album;
			this.outer.infoGenre = result.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
			
		this.outer.infoComment = "";
		this.outer.infoPath = item.path;
		Audio472461.updateTrackViews(this.outer);
		outer.infoDialogRequested = true;
		Audio472461.ensureDialogReady(this.outer);
		outer.showDialog(2);
	}
}
