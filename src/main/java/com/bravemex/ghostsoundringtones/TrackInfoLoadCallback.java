/*
 * Sends a successful TrackInfo, with the item given at construction, to the owner's showTrackInfo,
 * while errors only record the failing URL.
 */
package com.bravemex.ghostsoundringtones;

final class TrackInfoLoadCallback implements StreamInfoTask.ResultListener {
	
	final Audio165473 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio165473 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String urlString, int error) {
		// Only codes -3 and -1 store the URL in lastFailedUri; any other code leaves it unchanged.
		switch(error) {
			case -3 :
			case -1 : {
				// remember the URL that failed
				owner.lastFailedUri = urlString;
				break;
			}
			default :
				break;
		}
	}
}
