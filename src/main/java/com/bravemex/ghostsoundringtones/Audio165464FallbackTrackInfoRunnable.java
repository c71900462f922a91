package com.bravemex.ghostsoundringtones;

final class Audio165464$18 implements Runnable
{	
	final Audio165464 activity;
	final AudioItem item;

	Audio165464$18(Audio165464 arg1, AudioItem arg2)
	{
		super();
		this.activity = arg1;
		this.item = arg2;
	}

	@Override
	public final void run()
	{
		// This does the same as the metadata callback when no metadata is available: artist,
		// album, year and Shoutcast are blanked, and dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
