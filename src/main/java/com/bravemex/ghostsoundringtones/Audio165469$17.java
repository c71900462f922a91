package com.bravemex.ghostsoundringtones;

final class Audio165469$17 
	implements TrackInfoListener {
	final Audio165469 outer;
	final AudioItem item;
	
	Audio165469$17(final Audio165469 activity,
			final AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.dismissTaskDialog();
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings. The fields are filled
		// before the CSV export and showDialog(2) read them.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.exportTrackInfoToCsv();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoDialog();
		outer.showDialog(2);
	}

}
