package com.bravemex.ghostsoundringtones;

final class Audio165469MetadataLoadListener 
	implements TrackInfoListener {
	final Audio165469 outer;
	final AudioItem item;
	
	Audio165469MetadataLoadListener(final Audio165469 activity,
			final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings. The fields are filled
		// before showDialog(2) reads them.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}

}
