package com.bravemex.ghostsoundringtones;

final class Audio165464$16 implements StreamInfoTask.ResultListener
{	
	final Audio165464 activity;
	final AudioItem item;
	Audio165464$16(Audio165464 arg1, AudioItem arg2)
	{
		super();
		this.activity = arg1;
		this.item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo arg3)
	{
		this.activity.showTrackInfo(this.item, arg3);
	}

	@Override
	public final void onError(String arg3, int arg4)
	{
		// Only stream error codes -3 and -1 record the failing URL on the activity. Other codes
		// are ignored.
		switch(arg4)
		{
			case -3:
			case -1:
			{
				this.activity.lastTrackInfoUrl = arg3;
				break;
			}
		}
	}
}
