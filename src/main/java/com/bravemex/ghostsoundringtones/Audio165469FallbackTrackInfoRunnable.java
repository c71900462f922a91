/*
 * Shows the activity's track info for an item without fetching metadata: title and description
 * come from the item, and artist, album, year and Shoutcast are blanked before dialog 2 is shown.
 */
package com.bravemex.ghostsoundringtones;

final class Audio165469FallbackTrackInfoRunnable implements Runnable {
    final Audio165469 activity;
    final AudioItem item;

    Audio165469FallbackTrackInfoRunnable(final Audio165469 activity,
                   final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, and the task and pending item are cleared before the fields are
        // filled, in the same order the metadata listener uses.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
