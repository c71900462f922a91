package com.bravemex.ghostsoundringtones;

final class Audio165464FallbackTrackInfoRunnable implements Runnable
{	
	final Audio165464 activity;
	final AudioItem item;

	Audio165464FallbackTrackInfoRunnable(Audio165464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This does the same as the metadata callback when no metadata is available: artist,
		// album, year and Shoutcast are blanked, and the track info dialog is shown.
		this.activity.removeDialog(Audio165464.DIALOG_GETTING_TRACK_INFO);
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
		this.activity.showDialog(Audio165464.DIALOG_TRACK_INFO);
	}
}
