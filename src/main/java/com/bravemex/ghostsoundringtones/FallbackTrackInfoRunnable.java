/*
 * Fills the owner's track-info fields from the item's own title and description when no fetched
 * details are used, blanks artist, album, year and shoutcast, then swaps the progress dialog for
 * the track-info dialog.
 */
package com.bravemex.ghostsoundringtones;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio165471 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio165471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio165471.GETTING_TRACK_INFO_DIALOG_ID);
        // Clearing both references marks the lookup as finished.
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio165471.TRACK_INFO_DIALOG_ID);
    }
}
