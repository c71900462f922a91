/*
 * Removes the getting-track-info dialog and shows a long toast that track info is unavailable; the
 * activity's track info fields stay unchanged.
 */
package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class Audio165464NoTrackInfoRunnable implements Runnable
{
	final Audio165464 activity;

	Audio165464NoTrackInfoRunnable(Audio165464 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio165464.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
