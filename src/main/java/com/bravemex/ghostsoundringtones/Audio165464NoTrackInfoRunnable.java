package com.bravemex.ghostsoundringtones;

import android.widget.Toast;

final class Audio165464$19 implements Runnable
{
	final Audio165464 activity;

	Audio165464$19(Audio165464 arg1)
	{
		super();
		this.activity = arg1;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
