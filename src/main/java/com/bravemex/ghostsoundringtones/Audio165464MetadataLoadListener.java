/*
 * Handles the result of a metadata load for the activity: it removes the progress dialog, clears
 * the task and pending item, copies the item's title and description and the metadata into the
 * activity's track-info fields, and then shows the track-info dialog.
 */
package com.bravemex.ghostsoundringtones;

final class Audio165464MetadataLoadListener implements TrackInfoListener
{
	final Audio165464 activity;
	final AudioItem item;
	Audio165464MetadataLoadListener(Audio165464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		this.activity.removeDialog(Audio165464.DIALOG_GETTING_TRACK_INFO);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// When there is no metadata, artist, album and year are set to empty strings rather than
		// null; Shoutcast is always blank.
		if(metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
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
		// The flag is set after the fields are filled, and the progress dialog is removed before the
		// track info dialog is shown.
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(Audio165464.DIALOG_TRACK_INFO);
	}
}
