/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio165473 owner;
	
	TrackInfoErrorRunnable(Audio165473 _owner) {
		owner = _owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
