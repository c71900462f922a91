package com.bravemex.ghostsoundringtones;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio165471 owner;
    final AudioItem item;

    TrackLoadListener(Audio165471 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Passes the loaded info on together with the item it was requested for.
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; all other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
            default:
        }
    }
}
