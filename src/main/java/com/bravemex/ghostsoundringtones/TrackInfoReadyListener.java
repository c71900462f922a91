/*
 * When metadata arrives, closes dialog 3, clears the owner's infoTask and pendingItem, copies the
 * item's title and description plus any artist, album and year into the owner's fields, then opens
 * dialog 2.
 */
package com.bravemex.ghostsoundringtones;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio165473 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio165473 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set blank.
		if(trackInfo != null) {
			owner.trackInfoArtist  = trackInfo.artist;
			owner.trackInfoAlbum  = trackInfo.album;
			owner.trackInfoYear  = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast =  "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
