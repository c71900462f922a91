package com.bravemex.ghostsoundringtones;

final class Audio165464$17 implements TrackInfoListener
{
	final Audio165464 activity;
	final AudioItem item;
	Audio165464$17(Audio165464 arg1, AudioItem arg2)
	{
		super();
		this.activity = arg1;
		this.item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackMetadata arg3)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year, so no values from an earlier track are
		// shown.
		if(arg3 != null)
		{
			this.activity.trackInfoArtist = arg3.artist;
			this.activity.trackInfoAlbum = arg3.album;
			this.activity.trackInfoYear = arg3.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// The flag is set after the fields are filled, and dialog 3 is removed before dialog 2 is
		// shown.
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
