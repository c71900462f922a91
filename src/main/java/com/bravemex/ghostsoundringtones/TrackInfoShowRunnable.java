/*
 * Opens dialog 2 for an item without any fetched metadata, matching TrackInfoReadyListener's
 * null-result path: closes dialog 3, clears infoTask and pendingItem, and blanks artist, album and
 * year.
 */
package com.bravemex.ghostsoundringtones;

final class TrackInfoShowRunnable implements Runnable {
	
	final Audio165473 owner;
	final AudioItem item;
	
	TrackInfoShowRunnable(Audio165473 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist  = "";
		owner.trackInfoAlbum  = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast =  "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
