package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class Audio165469NoTrackInfoRunnable implements Runnable {
    final Audio165469 outer;

    Audio165469NoTrackInfoRunnable(final Audio165469 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
