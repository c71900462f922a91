/*
 * Takes a metadata lookup's result for one item, fills the activity's track info fields from it
 * and from the item, then removes dialog 3 and shows dialog 2.
 */
package com.bravemex.ghostsoundringtones;

final class Audio165469MetadataLoadListener 
	implements TrackInfoListener {
	final Audio165469 activity;
	final AudioItem item;
	
	Audio165469MetadataLoadListener(final Audio165469 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings. The fields are filled
		// before showDialog(2) reads them.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is always blanked here whatever the metadata holds, and the description always
		// comes from the item, never from the metadata.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

}
