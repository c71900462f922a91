/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained,
 * leaving the owner's track-info fields untouched.
 */
package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Audio165471 owner;

    NoTrackInfoRunnable(Audio165471 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio165471.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
