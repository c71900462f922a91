/*
 * Passes a stream-info result to the activity's showTrackInfo; on error codes -3 or -1 it keeps
 * the URL in lastTrackInfoUrl.
 */
package com.bravemex.ghostsoundringtones;

final class Audio165464TrackLoadListener implements StreamInfoTask.ResultListener
{	
	final Audio165464 activity;
	final AudioItem item;
	Audio165464TrackLoadListener(Audio165464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// All other error codes are ignored.
		switch(code)
		{
			case -3:
			case -1:
			{
				this.activity.lastTrackInfoUrl = url;
				break;
			}
		}
	}
}
