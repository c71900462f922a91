package com.bravemex.ghostsoundringtones;

final class Audio165469TrackLoadListener 
	implements StreamInfoTask.ResultListener {
	final Audio165469 activity;
	final AudioItem item;
	
	Audio165469TrackLoadListener(final Audio165469 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(
				item, trackInfo);
	}

	@Override
	public final void onError(String uri, int result) {
		// Only results -3 and -1 store the uri in activity.lastFailedUrl; every other code is ignored.
		switch (result) {
		case -3:
		case -1:
			activity.lastFailedUrl = uri;
			break;
		default:
			break;
		}

	}

}
