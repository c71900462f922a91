/*
 * Runs a list screen for a fixed set of audio tracks. It drives a bound playback service and a
 * bound cache service, and lets any track be shared or set as the ringtone, notification sound or
 * alarm sound. onCreate builds the playlist in one of two ways: straight from resource arrays, or
 * through the playlist manager service, which loads the saved JSON playlist and expands it from
 * the arrays if loading fails. The manager answers with broadcasts that PlaylistManagerReceiver
 * handles: it installs the playlist and hands it to the playback service. onStart binds both
 * services and registers four receivers, and onStop undoes each of these, so the two methods must
 * stay paired. Commands go out as startService intents built from the service's action names.
 * Playback state comes back as broadcasts that drive the seek bar, the play/pause buttons and the
 * title line. Shuffle and repeat modes persist in one preferences file, and list position and
 * player state in the activity's own preferences.
 */
package com.bravemex.ghostsoundringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio165471 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet read; onCreate fills it from AppSettings, and share actions pass it to
	 * AppSettings.getAppName when no track text is available.
	 */
	int themeId = -1;
	/**
	 * A value of -1 means no sound request is pending. Both fields are set before a permission
	 * dialog or settings screen is shown, read back in onActivityResult and
	 * onRequestPermissionsResult, and reset to -1 when the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;
	/**
	 * Starting colours until applyColorScheme runs. accentColor tints the transport buttons and
	 * the title and time texts. toolbarTint colours the shuffle and repeat indicators while their
	 * mode is off.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as a bind is requested. onStop unbinds on serviceStarted, so a bind still waiting for its
	 * connection is undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Set when the bind is requested, not when it connects, so onStart never binds the cache
	 * service twice.
	 */
	private boolean cacheServiceBound;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation, and the receivers
	 * compare it with R.string.no_track to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	private View trackInfoView;

	private ImageButton pauseButton;

	private ImageButton playButton;

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// timeCurrentView stays null until setCurrentTimeText first looks it up, so ticks
			// before that change nothing.
			if(null != timeCurrentView) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipped after each use, so successive ticks alternate between hiding and showing
				// the elapsed time.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Starts false, so the first blink tick after start() hides the elapsed time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
	 * uses it to move dialog work there from lookup callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set true when a configuration change retains state and false again in every onPause.
	 */
	private boolean configRetained;

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate; the
	 * key strings must not change between the two.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Contents of the track info dialog. They are filled by setTrackInfo or restored from the
	 * bundle, and read by onPrepareDialog, which hides any section whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is non-null from the context menu choice until
	 * showTrackInfo or a cancel clears it, and it is saved as a Parcelable so a lookup survives
	 * recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info lookup. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Decided in onCreate by Playlist.isExpandable. When true, the playlist comes from the manager
	 * service, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Cleared in onCreate. While true, the next service connection or list refresh starts track 0,
	 * and then clears it.
	 */
	private boolean pendingPlaylistRefresh;

	/**
	 * Preferences file holding the repeat and shuffle modes as enum names. It is shared by
	 * getRepeatModePref, getShuffleModePref, setRepeatMode and setShuffleMode.
	 */
	private static final String AUDIO_PREFS_FILENAME = "com.bravemex.ghostsoundringtones.AudioActivity";
	private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

	/**
	 * Set in onCreate. Several callbacks call recyclerView.getAdapter() without a null check, so
	 * it must exist before any service connects or broadcast arrives.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * These keys are stored in getPreferences(MODE_PRIVATE), which is separate from AUDIO_PREFS_FILENAME.
	 */
	private static final String PERSIST_LIST_INDEX = "listIndex";
	private static final String PERSIST_PLAYER_STATE = "playerState";
	private static final String PERSIST_CURRENT_TRACK = "currentTrack";
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
	 * removed. In that case showRefreshProgress records the request in progressRequested and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRequested;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be on screen; its OK button and cancel listener
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may swap in the service's own instance when the
	 * ids match, after which both sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheConnectionHandle pendingTask;

	/**
	 * Looked up again by every updateSeekBar call and set to null in onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Views looked up lazily by their setters. trackTitleView is also cleared by playTrackAt, so
	 * the next updateSeekBar writes the new track's title.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;

	private TextView trackTitleView;

	/**
	 * Declared volatile, so a write from another thread is seen here. A live stream whose uri
	 * equals it skips the stream query and shows empty info.
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast is reused by showToast, so a new message replaces the previous text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Example: title "Wind", artist "A", no album, year "1999" gives "Wind (A, 1999)". A shareable
	 * uri is then appended after a space. With no title, the uri is used alone. The result is
	 * wrapped in R.string.listening_to, or empty when the inner text is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if(null != item) {
			if(null != item.title && item.title.length() > 0) {
				nowPlayingText += item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (null != artist) && (artist.length() > 0);
				boolean hasAlbum = (null != album) && (album.length() > 0);
				boolean hasYear = (null != year) && (year.length() > 0);
				// Present fields are joined in artist, album, year order. For example, album "B"
				// and year "2001" with no artist give " (B, 2001)".
				if(hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if(hasArtist) {
						nowPlayingText += artist;
						if(hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if(hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if(hasAlbum) {
						nowPlayingText += album;
						if(hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if(hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if(item.isRemote()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if(null != item.uri && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		if(nowPlayingText.length() > 0) {
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}

		return nowPlayingText;
	}

	/**
	 * Stores the request first, because the permission result only carries the request code and
	 * must find the track index in pendingTrackIndex. If storage is already granted the sound is
	 * set at once. Otherwise either a rationale dialog or the system prompt follows, and
	 * onRequestPermissionsResult calls setAsSound.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(Audio165471.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio165471.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener, so `which` tells them apart; any
						// value other than the positive button drops the pending request.
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode becomes the permission request code,
							// so onRequestPermissionsResult's switch learns which sound type was
							// asked for.
							ActivityCompat.requestPermissions(Audio165471.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio165471.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// The permission is already granted, so act at once. A code other than the three
			// REQUEST_CODE_SET_* values does nothing. The pending state is cleared afterwards
			// either way.
			switch(requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit
	 * through unchanged. The answer comes back as a PLAYLIST_LOADED broadcast, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead. onCreate passes a
	 * day or 0, and onRestart a day.
	 */
	private void loadPlaylist(long ageMilliseconds) {
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.action.LOAD",
				null,
				Audio165471.this,
				Audio165471_PlaylistManager.class);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165471_playlist.json");
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for one item. A null info, or the one compared by reference with
	 * TrackInfo.empty(), shows only the item title and no stream section. Artist, album and year
	 * are always blanked here, and the description always comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
		if((null == trackInfo) || (trackInfo == TrackInfo.empty())) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		else {
			String newTitle;
			String endl = System.getProperty("line.separator");
			String trackTitle = trackInfo.getSongTitle();
			// With item title "Radio" and song title "Song", the title becomes "Radio", two line
			// separators, then "Song". An empty song title leaves just "Radio".
			if(trackTitle.length() > 0) {
				newTitle = audioItem.title + endl + endl + trackInfo.getSongTitle();
			}
			else {
				newTitle = audioItem.title;
			}
			trackInfoTitle = newTitle;
			String listeners = getString(R.string.metadata_status_offline);
			// A non-zero streamStatus picks the online text. The listener counts and bitrate lines
			// are then appended below it, each on its own line.
			if(trackInfo.streamStatus != 0) {
				listeners = getString(R.string.metadata_status_online);
			}
			listeners += endl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			listeners += endl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			listeners += endl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			listeners += endl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
			trackInfoShoutcast = listeners;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task state at once, then posts the dialog work to the handler so it runs on the
	 * handler's thread whichever thread the lookup calls back on. onPrepareDialog also calls it
	 * directly for a stream that matches lastBadHtml.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if(null == handler) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {

				// removeDialog drops the progress dialog instead of hiding it, so a later lookup
				// builds a fresh one through onCreateDialog.
				removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

				setTrackInfo(audioItem, trackInfo);

				// A new lookup starts at the top; only a restored trackInfoScrollY, taken from the
				// live view in onSaveInstanceState, scrolls elsewhere.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);
			}
		});
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, redraws the
	 * indicator, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
		if(null != playlist) {
			playlist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist list = (null != audioService) ? audioService.getPlaylist() : null;
		if(null != list) {
			list.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// When the two playlists are the same object, or already in the same order, the
				// service's list is left alone so it isn't shuffled a second time. A separate list
				// in a different order gets its own shuffle.
				if(((null == playlist)
						? true
						: (!list.hasSameOrder(playlist)))) {
					list.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored as the enum name so getShuffleModePref can read it back with valueOf;
				// commit writes synchronously.
				editor.putString(PLAYLIST_MODE_PREF_KEY, shuffle.name());
				editor.commit();
			}
		}

		if((null != toastText) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and switches to the accent colour. SEQUENTIAL and any
	 * other value restore the shuffle icon in the toolbar tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(null != shuffleView) {
			switch(shuffle) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter, while the activity's playlist field is set
	 * directly. The mode is then drawn, persisted by name and announced if a toast text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if(null != audioService) {
			audioService.setRepeatMode(repeat);
		}

		if(null != playlist) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_PREF_KEY, repeat.name());
				editor.commit();
			}
		}

		if((null != toastText) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent colour,
	 * while OFF and any other value show the plain icon in the toolbar tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(null != repeatView) {
			switch(repeat) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A null url yields false, so onPrepareDialog treats it as a known-bad stream and shows empty
	 * info without querying.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	// True when the cache service holds a file for this uri on disk
	private boolean isFileCached(String uri) {
		return (null != audioCacheService) && (null != uri) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The same listener serves OK and Cancel, so it must switch on `which`. cancelListener covers
	 * dismissal by back press or an outside touch.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
		dlg.show();
	}

	/**
	 * Used when the app may not write system settings. OK opens the system screen for this
	 * package, and its result returns to onActivityResult under REQUEST_CODE_CAN_WRITE_SETTINGS.
	 * That handler rechecks and continues to the storage permission with the stored pending
	 * values, so they must survive the trip.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.bravemex.ghostsoundringtones"));
					startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Null or empty text is ignored. The single Toast is created on first use and then only has
	 * its text replaced.
	 */
	private void showToast(String toastText) {
		if((null != toastText) && (toastText.length() > 0)) {
			if(null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(null != toast) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * show means playing. It is forced to false when the service is on another playlist, so this
	 * screen then offers play. Exactly one of the two buttons is visible after each call whenever
	 * both views exist.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = show && isPlayingCurrentPlaylist();
		if(null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(null != playButton) {
			if(show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(null != pauseButton) {
			if(show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 takes the accent from whether the toolbar theme is dark; any other value is used as the
	 * accent directly. If the theme has no toolbar_theme, accentColor keeps its previous value.
	 * toolbarTint is a dimmed form of the accent, applied to the shuffle and repeat indicators.
	 */
	private void applyColorScheme(int themeColor) {
		if(themeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				accentColor = ThemeUtils.getTintColor(ThemeUtils.isDarkTheme(this, toolbarTheme));
			}
		}
		else {
			accentColor = themeColor;
		}

		toolbarTint = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getDimmedTintColor(ThemeUtils.isDarkTheme(this, toolbarTheme), accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(null != playView) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(null != pauseView) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(null != titleView) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(null != currentView) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(null != prevView) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(null != nextView) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(null != shuffleView) {
			shuffleView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(null != repeatView) {
			repeatView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(null != totalView) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the playback state, then returns
	 * whether any record changed. onPostExecute redraws the rows only on change. It is started by
	 * each cache service connection and each LOADED broadcast, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before execute(); doInBackground dereferences it without a check.
		 */
		Audio165471 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			if((null != activity.playlist) && (null != activity.audioCacheService)) {

				boolean isChanged = false;
				// With the file check off, onDisk is always false, so every record flagged as
				// cached has its flag cleared. With the check on, only records whose file is
				// missing are cleared.
				boolean isKeepAll = CacheSettings.isFileCheckEnabled();
				boolean isDownloadAll = CacheSettings.isAutoQueueEnabled();

				if(null != activity.audioService) {
					// When the service is playing another playlist, AudioItem.empty() becomes the
					// comparison target for the current track.
					boolean isPlayingTracks = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem serviceAudioItem = isPlayingTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					for(int index = 0; index < numTracks; ++index) {

						if(isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if(null == audioItem) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(serviceAudioItem);
						if(activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							if(item.cached) {
								boolean onDisk = isKeepAll && activity.isFileCached(uri);
								if(!onDisk) {
									activity.audioCacheService.setItemFlag(uri, false);
									isChanged = true;
								}
							}
							CacheItem.CacheState state = item.state;
							// A QUEUED record is only downloaded when auto-queueing is on and the
							// item is cacheable and not a live stream; the download starts without
							// playing.
							if(isDownloadAll && (state == CacheItem.CacheState.QUEUED)) {
								if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadItem(audioItem.uri, false, false);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if((!isPlayingTracks)
										|| !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									isChanged = true;
								}
							}
						}
						// The current track's record follows the service: streaming, playing or
						// paused. A stopped service leaves the record as it is.
						if(isPlayingTracks && isCurrentTrack) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									isChanged = true;
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									isChanged = true;
								}
							}
							else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								isChanged = true;
							}
						}
					}
				}
				else {
					int numTracks = activity.playlist.size();
					for(int index = 0; index < numTracks; ++index) {

						if(isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if(null == audioItem) {
							continue;
						}
						String uri = audioItem.uri;
						if(activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							if(item.cached) {
								boolean onDisk = isKeepAll && activity.isFileCached(uri);
								if(!onDisk) {
									activity.audioCacheService.setItemFlag(uri, false);
									isChanged = true;
								}
							}
						}
					}
				}

				return new Boolean(isChanged);
			}

			// No playlist or no cache service: report no change, so no redraw happens.
			boolean isChanged = false;

			return new Boolean(isChanged);
		}

		@Override
		protected void onPostExecute(Boolean isChanged) {
			// A task cancelled by onStop skips the redraw even if it finished its loop.
			if(isCancelled()) {
				return;
			}
			if(isChanged && (null != activity.recyclerView)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * On connection the activity takes the service from the binder, syncs the seek bar and blink
	 * state, and reconciles playlists. A non-empty service playlist with the same id is adopted,
	 * so both share one object. An empty or missing one is replaced by the activity's playlist. A
	 * different non-empty one is left as it is.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((LocalServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused makes the elapsed time blink at once.
			if(audioService.getState() == AudioService.PlayerState.Paused) {
				if(null != blinkTask) {
					blinkTask.start();
				}
			}

			if((null != playlist) && (null != audioService)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if((null != servicePlaylist) && (servicePlaylist.size() != 0)) {
					if(playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition 0 and autoplay off keep the service from resuming on its
						// own; every hand-over of a playlist in this activity does the same.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that waited for the service starts track 0 now and is cleared.
				if(pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators are drawn from saved preferences, not from the service, so they match
			// what the options menu will check.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((LocalServiceBinder)service).serviceReference.get();

			// Its own cache file is requested as soon as the service binds: the loaded cache is saved first, and a file already loaded stays as it is.
			audioCacheService.requestCache("Audio165471_cache.dat");
			// Each connection starts a new sync task. onStop cancels the latest one, and so does
			// every new connection after a later onStart.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio165471.this;
			cacheSyncTask.execute();
			// The adapter gets the cache so rows can show their cache state; onServiceDisconnected
			// hands it null.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(null != adapter) {
				adapter.setCache(audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(null != adapter) {
				adapter.setCache(null);
			}
			pendingTask = null;
		}
	};

	/**
	 * Runs on every showDialog. TRACK_INFO fills the inflated view from the trackInfo fields.
	 * GETTING_TRACK_INFO starts the lookup for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if(id == TRACK_INFO_DIALOG_ID) {
			// Works only when the dialog is meant to be shown and onCreateDialog has inflated
			// trackInfoView.
			if(showingTrackInfo && (null != trackInfoView)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section is a heading, a divider line and a text. The whole trio is shown
				// with the text when it is non-empty, and all three are hidden otherwise; the same
				// rule repeats for album, year, stream status and description.
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(null != artistHeadingView) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if(null != artistLineView) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if(null != artistView) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != artistHeadingView) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if(null != artistLineView) {
						artistLineView.setVisibility(View.GONE);
					}
					if(null != artistView) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(null != albumHeadingView) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if(null != albumLineView) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if(null != albumView) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != albumHeadingView) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if(null != albumLineView) {
						albumLineView.setVisibility(View.GONE);
					}
					if(null != albumView) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(null != yearHeadingView) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if(null != yearLineView) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if(null != yearView) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != yearHeadingView) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if(null != yearLineView) {
						yearLineView.setVisibility(View.GONE);
					}
					if(null != yearView) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(null != shoutcastHeadingView) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if(null != shoutcastLineView) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if(null != shoutcastView) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != shoutcastHeadingView) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if(null != shoutcastLineView) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if(null != shoutcastView) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(null != descriptionHeadingView) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if(null != descriptionLineView) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if(null != descriptionView) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(null != scrollView) {
							// post defers the scroll until after the new text is laid out, so the
							// restored offset has content to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(null != descriptionHeadingView) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if(null != descriptionLineView) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if(null != descriptionView) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Every time the progress dialog is prepared, it starts a lookup for gettingTrackInfo.
			// A null item removes the dialog and a toast says no track information could be had.
			final AudioItem audioItem = gettingTrackInfo;
			if(null != audioItem) {
				// A live stream is queried for stream status unless its uri matches lastBadHtml,
				// in which case empty info is shown immediately.
				if(audioItem.type.isLiveStream()) {
					if(isDifferentFromLastBad(audioItem.uri)) {
						gettingTrackInfo = audioItem;

						StreamInfoTask task = new StreamInfoTask(new TrackLoadListener(this, audioItem));
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;

					MetadataLoadListener fileCallback = new MetadataLoadListener(this, audioItem);
					// An asset path is made relative to the playlist folder. For example, folder
					// "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
					// opens "a.mp3".
					if(audioItem.isAsset()) {
						LocalFileInfoTask task = new LocalFileInfoTask(fileCallback);
						trackInfoTask = task;
						try {
							String path = audioItem.uri;
							String prefix = (null != playlist) ? playlist.folder : null;
							if((null != prefix) && !"".equals(prefix)) {
								path = prefix + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch(IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if(null != handler) {
								handler.post(new FallbackTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						// Items that are neither live streams nor assets pass their uri straight
						// to FileInfoTask.
						FileInfoTask task = new FileInfoTask(fileCallback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				if(null != handler) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menubar) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menubar);

		if(shareActionShown) {
			MenuItem shareMenu = menubar.findItem(R.id.share);
			if(shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menubar.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menubar.findItem(R.id.refresh);
			// A spinner request made before the menu existed is shown now that refreshMenuItem is
			// available.
			if(progressRequested) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menubar.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menubar, false);
	}

	/**
	 * Saves the dialog fields, the pending lookup and the refresh flags. The scroll offset is read
	 * from the live dialog view only while it is showing; otherwise the last stored value is kept
	 * in the field and not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(null != gettingTrackInfo) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && (null != trackInfoView)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRequested);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The visible list position and playlist state are written on every pause, so a later
		// refreshPlaylistView can scroll back.
		savePlaylistState();

		configRetained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist the ads are refreshed and the manager's status picks the next
		// step. EXPANDED runs the expansion again, SAVED reloads with a one-day age limit, and any
		// other status does nothing.
		if(playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio165471_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being carried across a configuration change; onPause clears it
		// again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and menu listener. Later calls
	 * swap in the current playlist. Then the list scrolls to the saved position.
	 */
	private void refreshPlaylistView() {
		if(null != recyclerView) {
			if(null == recyclerView.getAdapter()) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio165471));
				((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheService);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences persist = getPreferences(MODE_PRIVATE);
			if(persist != null) {
				int listIndex = persist.getInt(PERSIST_LIST_INDEX, 0);
				if(null != layoutManager) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(pendingPlaylistRefresh && (null != playlist) && (null != audioService)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.hasSameId(servicePlaylist);
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist. A service playing anything, or paused on this playlist, is left alone,
				// and the pending flag is cleared either way.
				boolean mayStartPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist);
				if(mayStartPlaying) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Registers an empty playlist shell with the manager, carrying id, modes and owner class. The
	 * manager then fills it from the four resource arrays and saves it to the JSON file. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR, and either one hides the spinner started here.
	 * The id must match the one in onCreate, because service and activity playlists are matched by
	 * id.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio165471_PlaylistManager.class);
		final Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
		helper.id = "Audio165471/playlist_637815_643741_165471";
		helper.playMode = Playlist.PlayMode.AUTOMATIC;
		helper.shuffleMode = getShuffleModePref();
		helper.repeatMode = getRepeatModePref();
		helper.ownerClassName = getClass().getName();
		Audio165471_PlaylistManager.setCurrentPlaylist(helper.build());
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio165471_track_files);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio165471_track_titles);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio165471_track_descriptions);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio165471_track_types);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME",
				"Audio165471_playlist.json");
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * valueOf either returns a constant or throws for an unknown name, so the fallbacks below
	 * apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			String name = prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if(null == repeatMode) {
			if(null != playlist) {
				repeatMode = playlist.repeatMode;
			}
			else if(null != audioService) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatModePref, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null) {
			String name = prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if(null == shuffleMode) {
			if(null != playlist) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylistState() {
		if(null != layoutManager) {

			// NO_POSITION means no row is fully visible, so position 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences persist = getPreferences(MODE_PRIVATE);
			if(persist != null) {
				SharedPreferences.Editor persistEditor = persist.edit();
				if(persistEditor != null) {
					persistEditor.putInt(PERSIST_LIST_INDEX, listIndex);
					if(null != playlist) {
						// Player state and current index are stored with the list position in the
						// activity's own preferences, not in AUDIO_PREFS_FILENAME.
						persistEditor.putString(PERSIST_PLAYER_STATE, playlist.playerState.name());
						persistEditor.putInt(PERSIST_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					persistEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist with this playlist's id, whether or not it is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (null != audioService)
				&& (null != playlist)
				&& playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone; the track menu hides
	 * that option and setAsSound refuses it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (null == manager) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise it sets progressRequested so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if(null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		}
		else {
			progressRequested = true;
		}
	}

	/**
	 * Clears progressRequested too, so a stop or a finished expansion cancels a deferred spinner
	 * as well.
	 */
	private void hideRefreshProgress() {
		if(null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		progressRequested = false;
	}

	/**
	 * The bar is enabled only while the service holds this playlist. Its max is the track
	 * duration, and a position or duration of -1 shows "0:00". While the service plays,
	 * seekProgressUpdater is scheduled to refresh the bar every 1000 ms.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(null != seekBar) {
			if((null != audioService)
					&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when trackTitleView is null, which happens after
					// playTrackAt or onStop cleared it; setTrackTitle then caches the view, so
					// later calls keep the broadcast-driven title.
					if(null == trackTitleView) {
						String newTitle = audioService.getNowPlayingText();
						setTrackTitle(newTitle);
					}
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						String time = TimeFormatter.format(duration);
						setTotalTimeText(time);
					}
					else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int seekPosition, boolean fromUser) {
						// Only user drags seek, and only on the service's track of this playlist;
						// programmatic setProgress calls arrive with fromUser false.
						if(fromUser && (null != audioService)) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(seekPosition);
							}
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the service starts, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.action.SAVE",
				null, Audio165471.this,
				Audio165471_PlaylistManager.class);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165471_playlist.json");
		Audio165471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if(null == timeTotalView) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(null != timeTotalView) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then plays the adapter's item at that index through the service.
	 * Without a connected service the cursor still moves but nothing is sent. An unbound service
	 * is bound with the same play intent.
	 */
	private void playTrackAt(final int index) {
		if(null != playlist) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (null != adapter) ? adapter.getItem(index) : null;
		if(null != audioItem) {
			if(null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio165471.this, audioService.getClass());
				intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;

				if(!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(null == timeCurrentView) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(null != timeCurrentView) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored, e.g. the -1 from indexOfUri when a downloaded uri is not
		// in this playlist.
		if(index >= 0) {
			playTrackAt(index);
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can still save
		// the text.
		this.statusText = newTitle;
		if(null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(null != trackTitleView) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Every entry stores the track index as its item id and the action as its group id. Track info
	 * appears only for a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if(null != playlist) {
			if(playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(null != audioItem) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(ringtoneEnabled && hasTelephony()) {
					menu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationEnabled) {
					menu.add(GROUP_ID_NOTIFICATION, trackIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if(alarmEnabled) {
					menu.add(GROUP_ID_ALARM, trackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled) {
					menu.add(GROUP_ID_SHARE_TEXT, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;
		// onCreateTrackMenu stores the track index as the item id and the action as the
		// group id. Both must stay in step with the menu.add calls there.
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			switch(item.getGroupId()) {
			// Without permission to write settings, the settings screen comes first; the storage
			// permission then follows, and both paths end in setAsSound. The item counts as
			// handled even when its feature flag is off.
			case GROUP_ID_RINGTONE:
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionThenSet(Audio165471.REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsThenSet(Audio165471.REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
				}
				handled = true;
				break;
			case GROUP_ID_NOTIFICATION:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionThenSet(Audio165471.REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsThenSet(Audio165471.REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				handled = true;
				break;
			case GROUP_ID_ALARM:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionThenSet(Audio165471.REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsThenSet(Audio165471.REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					}
				}
				handled = true;
				break;
			case GROUP_ID_SHARE_TEXT:
				if(shareEnabled) {
					Intent sendIntent = null;
					if(null != playlist) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(null != audioItem) {
							String nowPlayingText = getNowPlayingText(audioItem);
							// With no usable track text, the share message names the app instead.
							if(nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppSettings.getAppName(Audio165471.this, themeId));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							sendIntent.setType("text/plain");
						}
						else {
							String errorMessage = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						String errorMessage = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}

					if(null != sendIntent) {
						Audio165471.this.startActivity(sendIntent);
					}
				}
				handled = true;
				break;
			case GROUP_ID_TRACK_INFO:
				if(null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(null != audioItem) {
						// onPrepareDialog for the progress dialog reads gettingTrackInfo and
						// starts the lookup, so the field must be set before showDialog.
						gettingTrackInfo = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				handled = true;
				break;
			case GROUP_ID_OFFLINE:
				if(null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Without a bound cache service, the download goes out as an intent with
					// AUTOPLAY true. AudioCacheServiceReceiver then plays the row once DOWNLOADED
					// or ALREADY_IN_CACHE arrives with that extra.
					if((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if(null != audioCacheService) {
							audioCacheService.downloadItem(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD",
								 	null,
								 	getApplicationContext(),
								 	AudioCacheService.class);
							intent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Same as the offline case, but without playing when the download finishes.
			case GROUP_ID_AVAILABLE_OFFLINE:
				if(null != playlist) {
					 AudioItem audioItem = playlist.getItem(trackIndex);
					 if((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						 if(null != audioCacheService) {
							 audioCacheService.downloadItem(audioItem.uri, false, false);
						 }
						 else {
							 Intent intent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD",
									 null,
									 getApplicationContext(),
									 AudioCacheService.class);
							 intent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
							 intent.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false);
							 startService(intent);
						 }
					}
				}
				handled = true;
				break;
			case GROUP_ID_REMOVE_AVAILABLE_OFFLINE:
				if((null != playlist) && (null != audioCacheService)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			case GROUP_ID_TRACK_PLAY:
				playTrackAt(trackIndex);
				handled = true;
				break;
			case GROUP_ID_TRACK_QUEUE:
				// Handled exactly like play.
				playTrackAt(trackIndex);
				handled = true;
				break;
			case GROUP_ID_TRACK_PAUSE:
				// Pause and stop act only when this row is the service's current track of this
				// playlist; otherwise the choice is still marked handled.
				if((null != audioService) && (null != playlist)
						&& playlist.hasSameId(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Audio165471.this, audioService.getClass());
					startService(pauseIntent);
				}
				handled = true;
				break;
			case GROUP_ID_TRACK_STOP:
				if((null != audioService) && (null != playlist)
						&& playlist.hasSameId(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio165471.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case GROUP_ID_MARK_PLAYED_TRACK_DEBUG:
				boolean updated = false;
				// Resets the row's stored progress to 0, and when it is the service's current
				// track, seeks the service to 0 as well; the rows are redrawn only if something
				// was reset.
				if((null != playlist) && (null != audioService)) {
					boolean isServiceTrack = playlist.hasSameId(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if(isServiceTrack) {
						updated = true;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(null != audioCacheService) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
					}
					else if(null != audioCacheService) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						updated = true;
					}
				}
				if(updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case GROUP_ID_DELETE_TRACK_DEBUG:
				if(null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(null != audioItem) {
						if(null != audioCacheService) {
							// With the cache service bound the entry is deleted directly;
							// otherwise a DELETE intent carries the uri.
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled |= super.onContextItemSelected(item);
				break;
			}
		}
		else {
			handled |= super.onContextItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so are ringtones on a device without telephony. Anything else is handed to
	 * SetRingtoneService with the item, the playlist folder and the sound type. Each refusal is
	 * reported by a long toast.
	 */
	private void setAsSound(final int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(null != item) {
					if(item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio165471.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Audio165471.this, SetRingtoneService.class);
							intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					String errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String typeName = getSoundTypeName(type);
			String storageText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(Audio165471.this, storageText, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays, so the chain stops once playback
	 * stops.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if(null != audioService) {
				if(null != seekBar) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are false only on the first start or after onStop, so repeated starts never
		// double-bind.
		if(!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.bravemex.ghostsoundringtones.audio.action.START",
									null,
									Audio165471.this,
									AudioService.class);
			// The bind intent carries player type 0, the same extra the play button sends.
			intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound) {
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so registrations always pair.
		if(null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if(null == audioCacheServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DELETED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Reflects a service that is already connected; a first connection calls updateSeekBar
		// again from onServiceConnected.
		updateSeekBar();
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist with the saved modes, reconcile it with
	 * the service and redraw. Only LOADED writes the file back. NOT_LOADED falls back to
	 * expansion. An ERROR with ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or one with the same id.
				boolean isServicePlaylistPlaying = (audioService != null)
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeat = getRepeatModePref();
				Playlist.ShuffleMode shuffle = getShuffleModePref();
				Playlist loadedPlaylist = Audio165471_PlaylistManager.getCurrentPlaylist();
				if(null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					// The loaded copy is written straight back to the playlist file.
					savePlaylist();
					if(isServicePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					boolean isPlayingTracks = (null != audioService)
							&& isPlayingCurrentPlaylist();
					if(isPlayingTracks && (audioService.getState() == AudioService.PlayerState.Paused)) {
						if(null != blinkTask) {
							blinkTask.start();
						}
					}
				}
			}
			else if("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylistPlaying = (audioService != null)
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeat = getRepeatModePref();
				Playlist.ShuffleMode shuffle = getShuffleModePref();
				Playlist expandedPlaylist = Audio165471_PlaylistManager.getCurrentPlaylist();
				if(null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					if(isServicePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.bravemex.ghostsoundringtones.Audio165471.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

		// Carries the service's current track and state over to a newly loaded copy of the same playlist
		private void updatePlaylistFromService(Playlist newPlaylist) {
			// By the time this runs, `playlist` already points at newPlaylist. A service playlist
			// with a different id is left untouched, and this method returns early.
			if((null != audioService) && (null != newPlaylist)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(null != servicePlaylist) {
					if(!servicePlaylist.equals(playlist)) {
						if(!servicePlaylist.hasSameId(newPlaylist)) {
							return;
						}
						// The service's index is kept if the item there is still the service's
						// current item. Otherwise the item is searched in the new list, first by
						// item and then by uri. For example, the current track moved from index 3
						// to 5 gives 5. A search that finds nothing leaves the new list's index
						// unchanged.
						int currentIndex = servicePlaylist.getCurrentIndex();
						if((currentIndex == -1)
								|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();
							currentIndex = (null != serviceItem)
									? newPlaylist.indexOf(serviceItem)
									: -1;
							if(currentIndex == -1) {
								currentIndex = (null != serviceItem)
										? newPlaylist.indexOfUri(serviceItem.uri)
										: -1;
							}
						}
						if(newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}

					// The new copy takes the service's player state, and the service then switches
					// to it with startPosition reset to 0.
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Both ringtone result broadcasts are received, but neither changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every cache broadcast redraws the rows. A loaded cache is checked by a new sync task, and a
	 * download asked for with play (AUTOPLAY) plays its row once the file is there.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED".equals(action)) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio165471.this;
				cacheSyncTask.execute();
			}
			else if(("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false) && null != playlist) {
				// AUTOPLAY is sent only by the offline menu action; the uri's index goes through
				// onTrackClick, which ignores -1.
				onTrackClick(playlist.indexOfUri(intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI")));
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service holds another playlist. State changes update
	 * the seek bar, buttons, blink and title, and then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

			if(!isCurrentPlaylist) {
				return;
			}

			if("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
				// valueOf throws if the STATE extra is missing or not a PlayerState name.
				switch(AudioService.PlayerState.valueOf(state)) {
				case Stopped:
					if(null == seekBar) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if((null != blinkTask) && (null != timeCurrentView)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A stop blanks the title unless it already shows the no-track text.
					if(null != statusText) {
						if(!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Preparing:
					if(null != audioService) {
						String newTitle = audioService.getNowPlayingText();
						setTrackTitle(newTitle);
					}
					updatePlayPauseButtons(true);
					if((null != blinkTask) && (null != timeCurrentView)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if(null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if((null != blinkTask) && (null != timeCurrentView)) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if(null != blinkTask) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if(null != seekBar) {
					int seekPosition = intent.getIntExtra("com.bravemex.ghostsoundringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. If the player is stopped, any other text
				// becomes blank unless the no-track text is already showing. For example, a
				// stopped player showing "Wind" receives "Wind" and ends up with "".
				if((null == newTitle) || (newTitle.length() == 0)) {
					newTitle = getString(R.string.no_track);
				}
				else if(null != audioService) {
					boolean stopped = (audioService.getState() == AudioService.PlayerState.Stopped);
					if(stopped && (null != statusText)) {
						if(!statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					}
				}
				setTrackTitle(newTitle);
			}
			else if("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.bravemex.ghostsoundringtones.broadcast.ERROR".equals(action)) {
				// A service error replaces the title line with its message; a missing message
				// leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE");
				if(null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each field is non-null exactly while its receiver is registered: it is set in onStart and
	 * cleared in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding. Then it cancels
	 * the sync task, unbinds both services, unregisters all receivers, drops cached views and
	 * hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistIsExpandable && !Audio165471_PlaylistManager.isSavingOrExpanding(Audio165471.this)) {
			savePlaylist();
		}

		if(null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is unbound too. serviceStarted is cleared
		// together with serviceBound so the next onStart binds again.
		if(serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
		}

		if(null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if(null != audioCacheServiceReceiver) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
	 * not listed falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(null != shuffleMenu) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if(null != shuffleSubmenu) {
				Playlist.ShuffleMode shuffle = getShuffleModePref();
				final int checkedId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleCheckedItem = shuffleSubmenu.findItem(checkedId);
				if(null != shuffleCheckedItem) {
					shuffleCheckedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(null != repeatMenu) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if(null != repeatSubmenu) {
				Playlist.RepeatMode repeat = getRepeatModePref();
				int checkedId = R.id.repeat_mode_off;
				switch(repeat) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatCheckedItem = repeatSubmenu.findItem(checkedId);
				if(null != repeatCheckedItem) {
					repeatCheckedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only branches that set actionHandled keep the item from super. The shuffle entries leave
		// it false, so super is also asked.
		boolean actionHandled = false;

		switch(item.getItemId()) {
		case R.id.share:
			String nowPlayingText = "";

			// With a service track, the service's now-playing text is used, unless it is the
			// no-track text, with the uri appended for remote items. Otherwise the playlist's
			// current item is used, and failing both, the app name.
			if((null != audioService)
					&& audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();
				if((null != trackTitle) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if((null != audioItem) && audioItem.isRemote()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else if((null != playlist) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = getNowPlayingText(audioItem);
			}

			if(nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppSettings.getAppName(Audio165471.this, themeId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			actionHandled = true;
			break;
		case R.id.stop:
			if(null != audioService) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio165471.this, audioService.getClass());
				startService(stopIntent);
			}
			actionHandled = true;
			break;
		case R.id.refresh:

			savePlaylistState();

			expandPlaylist();

			actionHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				actionHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				actionHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				actionHandled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			actionHandled = true;
			break;
		default:
			break;
		}

		actionHandled = actionHandled || super.onOptionsItemSelected(item);

		return (actionHandled);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each id is built once and then reused until removeDialog. TRACK_INFO keeps its inflated view
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {

		case TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			return builder.create();

		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog only when a task exists;
			// otherwise the dialog is just dismissed.
			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			return (gettingTrackInfoDialog);

		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled so it cannot call back into a destroyed activity.
		if(null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public void onClick(View v) {
		if(null == v) {
			return;
		}

		int id = v.getId();

		// Play sends the playlist's current index, or 0 without a playlist, after handing the
		// playlist to the service.
		if(id == R.id.play) {
			if(null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio165471.this, audioService.getClass());
				intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if(id == R.id.pause) {
			if(null != audioService) {
				Intent startIntent = new Intent(audioService.getPauseAction(), null,
						Audio165471.this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if(id == R.id.stop) {
			if(null != audioService) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio165471.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev) {
			// When the service holds this playlist, prev and next go through it; otherwise only
			// the playlist cursor moves and the rows redraw. Without a playlist an error toast is
			// shown.
			if(isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						Audio165471.this, audioService.getClass());
				startService(prevIntent);
			}
			else if(null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						Audio165471.this, audioService.getClass());
				startService(nextIntent);
			}
			else if(null != playlist) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(Audio165471.this, errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
			// toast naming the new state.
			Playlist.ShuffleMode shuffle = getShuffleModePref();
			if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			}
			else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatModePref();
			String message;
			// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch(repeat) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources()
				.getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen returns, a pending sound request continues to the storage
	 * permission if writing is now allowed, and is dropped otherwise. Every result is also passed
	 * to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Acts on pendingTrackIndex, stored before the request. Empty or denied results set nothing.
	 * The pending state is cleared for every code, including those handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar colour of -1 leaves the controls background as it was. The text colour always
		// reaches applyColorScheme, where -1 means deriving the accent from the theme.
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if(null != controlsView) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColorScheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved dialog and
	 * refresh state, and then picks how the playlist is obtained before applying colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio165471_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);

			View audiocontrolsView = controlsStub.inflate();

			// A null inflate result hides the stub so no empty controls area is left.
			if(audiocontrolsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(null != playButton) {
			playButton.setOnClickListener(this);
		}

		if(null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(null != prevButton) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1) {
			themeId = AppSettings.getThemeId(this);
		}

		boolean gettingTrackInfoOnResume = false;
		if(null != savedInstanceState) {
			showingTrackInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			// A track info dialog that was showing or loading counts as pending; the playlist load
			// below then passes an age of 0 instead of a day.
			gettingTrackInfoOnResume = (gettingTrackInfo != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(null != statusText) {
				setTrackTitle(statusText);
			}

			progressRequested = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		pendingPlaylistRefresh = false;

		// If the manager is already loading or expanding, no new request is made. A fresh start
		// only recomputes the flags, and an expansion in progress shows the spinner.
		boolean isGettingPlaylist = Audio165471_PlaylistManager.isLoadingOrExpanding(this);
		if(!isGettingPlaylist) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio165471_track_types, R.array.Audio165471_track_files);

			if(playlistIsExpandable) {
				needRefreshAction = true;
				boolean getPlaylistOnResume = !showingTrackInfo && !gettingTrackInfoOnResume;
				long expiredAge = getPlaylistOnResume ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(expiredAge);
			}
			else {
				// A non-expandable playlist is built here from the four resource arrays, with the
				// same id that expandPlaylist uses.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio165471/playlist_637815_643741_165471";
				final Playlist.PlaylistExpander helper = expander
						.addTracks(this, R.array.Audio165471_track_files,
								R.array.Audio165471_track_titles,
								R.array.Audio165471_track_descriptions,
								R.array.Audio165471_track_types);
				helper.playMode = Playlist.PlayMode.AUTOMATIC;
				helper.shuffleMode = getShuffleModePref();
				helper.repeatMode = getRepeatModePref();
				helper.ownerClassName = getClass().getName();
				playlist = helper.build();
				refreshPlaylistView();
			}
		}
		else {
			if((null == savedInstanceState)) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio165471_track_types,
						R.array.Audio165471_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if(Audio165471_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyColorScheme(-1);
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context-menu group ids. onCreateTrackMenu adds entries under them and onContextItemSelected
	 * switches on them, so each value must stay unique.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE_TEXT = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;

	private static final int GROUP_ID_OFFLINE = 11;
	private static final int GROUP_ID_AVAILABLE_OFFLINE = 12;
	private static final int GROUP_ID_REMOVE_AVAILABLE_OFFLINE = 13;
	private static final int GROUP_ID_TRACK_PLAY = 14;
	private static final int GROUP_ID_TRACK_QUEUE = 15;
	private static final int GROUP_ID_TRACK_PAUSE = 16;
	private static final int GROUP_ID_TRACK_STOP = 17;
	private static final int GROUP_ID_MARK_PLAYED_TRACK_DEBUG = 18;
	private static final int GROUP_ID_DELETE_TRACK_DEBUG = 19;

	private int displayRotation = -1;

	/**
	 * The settings-screen code is separate from the three sound codes. Those double as permission
	 * request codes and as the selectors in requestStoragePermissionThenSet and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

	/**
	 * Each flag gates both the matching track-menu entry and its handler. shareActionShown decides
	 * whether the toolbar share item is pinned or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionShown = true;

}
