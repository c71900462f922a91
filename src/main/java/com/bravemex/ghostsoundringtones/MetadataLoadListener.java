/*
 * Takes the result of a track-info lookup and copies it onto the owner. Title and description
 * always come from the item, while artist, album and year come from the metadata when it is
 * present. It then closes the progress dialog, resets the scroll to the top and shows the
 * track-info dialog.
 */
package com.bravemex.ghostsoundringtones;

final class MetadataLoadListener implements TrackInfoListener {
    final Audio165471 owner;
    final AudioItem item;

    MetadataLoadListener(Audio165471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.owner.removeDialog(Audio165471.GETTING_TRACK_INFO_DIALOG_ID);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;

        // Null metadata sets those three fields to empty strings rather than null.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        // The fields are filled before the dialog is prepared and shown.
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(Audio165471.TRACK_INFO_DIALOG_ID);
    }
}
