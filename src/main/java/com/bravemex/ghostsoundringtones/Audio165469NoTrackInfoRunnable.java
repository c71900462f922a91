/*
 * Removes dialog 3 and shows a long toast that track info could not be had; the activity's track
 * info fields are left unchanged.
 */
package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class Audio165469NoTrackInfoRunnable implements Runnable {
    final Audio165469 activity;

    Audio165469NoTrackInfoRunnable(final Audio165469 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
