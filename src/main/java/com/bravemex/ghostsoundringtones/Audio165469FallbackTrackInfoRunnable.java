package com.bravemex.ghostsoundringtones;

final class Audio165469FallbackTrackInfoRunnable implements Runnable {
    final Audio165469 outer;
    final AudioItem item;

    Audio165469FallbackTrackInfoRunnable(final Audio165469 activity,
                   final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
