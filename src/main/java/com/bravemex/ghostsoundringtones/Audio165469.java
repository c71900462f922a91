/*
 * Shows a playlist of sound tracks, plays them through a bound AudioService, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, view its info, or manage its cached
 * download. onStart binds the player and cache services and registers four broadcast receivers.
 * onStop cancels the cache refresh task, unbinds both services and unregisters every receiver. The
 * playlist is either built straight from resource arrays in onCreate or loaded or expanded by
 * Audio165469_PlaylistManager, which hands it back through its static current playlist plus a
 * broadcast. Shuffle and repeat modes live in a shared preferences file and are pushed to both the
 * local playlist and the service's playlist. Player broadcasts touch the controls only while the
 * service holds a playlist with this playlist's id.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio165469 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean firstRun = true;

	/**
	 * -1 means not read yet; onCreate fills it from AppSettings, and the share actions pass it to
	 * AppSettings.getAppName.
	 */
	int themeStyle = -1;

	/**
	 * The key text only has to match between onSaveInstanceState and onCreate; it carries
	 * lastFailedUrl across recreation.
	 */
	private static final String LAST_FAILED_URL = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Stored in the activity's own preferences (getPreferences), not in the instance bundle, so
	 * the scroll row survives a full restart and not just a rotation.
	 */
	private static final String LIST_POSITION_KEY = "listIndex";

	/**
	 * Holds pendingTrackItem as a Parcelable; finding it on restore means a track-info fetch was
	 * running, and onCreate then loads the playlist with a max age of 0.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Key for refreshPending, so a spinner asked for before the menu existed is still started
	 * after recreation.
	 */
	private static final String START_REFRESH_SPINNER = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Starting tints only; applyColors replaces both in onCreate, and again whenever the toolbar
	 * swatch arrives.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether a stopped player blanks
	 * the title.
	 */
	private String statusText;

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. onStart binds only
	 * when this and serviceBinding are both false.
	 */
	private boolean serviceConnected = false;

	/**
	 * True from bindService until onStop unbinds, including the time before the connection
	 * arrives, so onStart does not issue a second bind.
	 */
	private boolean serviceBinding = false;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;

	/**
	 * These switches gate both the context-menu entries in onCreateTrackMenu and their handlers in
	 * onContextItemSelected; the ringtone entry also needs hasPhoneRadio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick: when true the tick shows the elapsed-time view, otherwise it
	 * hides it, so the time flashes while paused.
	 */
	private boolean blinkVisible = false;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Reflects player broadcasts registered in onStart in the controls. Every broadcast is dropped
	 * unless isPlayingThisPlaylist, so playback of another playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
				// Enum.valueOf throws if the STATE extra is missing or is not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
					// Stopped resets progress and time to zero and shows the play button.
					// progressBar may have been nulled by onStop, so it is looked up again first.
					case Stopped: {
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows no_track; for example
						// statusText "Track A" becomes "", but a no_track title stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the service's now-playing text and switches to the pause
					// button before any audio plays, so a tap during buffering can pause.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// updateSeekBar reloads the max, position and total time and schedules
					// progressUpdater while the service plays.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused flashes the elapsed time through the blinker; the other states stop
					// it and leave the time visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so the row icons follow the player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position is in the same units the service returns from getPosition and
					// getDuration, and TimeFormatter turns it into the shown text.
					int progress = intent.getIntExtra("com.bravemex.ghostsoundringtones.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text while stopped becomes "" unless the
				// title shows no_track; stopped with title "Track A" and new text "Track B" gives
				// "", while any non-stopped state shows "Track B".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bravemex.ghostsoundringtones.broadcast.ERROR".equals(action)) {
				// An error replaces the title and, through setTrackTitle, statusText, so it is
				// saved across rotation.
				String errorMessage = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Connects to the player through LocalServiceBinder's weak reference, then reconciles the
	 * playlists and refreshes the seek bar and mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((LocalServiceBinder) binder).serviceReference.get();
			serviceConnected = true;
			updateSeekBar();
			// A paused player starts the elapsed-time blinking, matching the Paused broadcast.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// An empty service gets this playlist without autoplay. If the service holds a
			// playlist with the same id, the activity adopts the service's instance so its current
			// index and state match playback, and the adapter is pointed at it. A different
			// playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameId(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}
			// The icons follow the stored preferences, not the service's modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceConnected = false;
		}
	};

	/**
	 * Set when the cache service connects; hasCachedFile, CacheRefreshTask and the cache context
	 * actions read it and fall back or skip while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * True from bindService in onStart until onStop unbinds.
	 */
	private boolean cacheBound;

	/**
	 * Every cache broadcast redraws the rows. A loaded cache is checked by a new refresh task, and a
	 * download asked for with play (AUTOPLAY) plays its row once the file is there.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each LOADED starts a new refresh task and stores it so onStop can cancel it.
			if ("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED".equals(action)) {
				cacheRefreshTask = new CacheRefreshTask();
				cacheRefreshTask.activity = Audio165469.this;
				cacheRefreshTask.execute();
			} else if (("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false) && playlist != null) {
				// onTrackClick ignores indexes below zero, so a lookup below zero plays nothing.
				onTrackClick(playlist.indexOfUri(intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI")));
			}
			// Runs for every cache action, including DOWNLOADING, CANCELLED, ERROR, DELETED and
			// STATUS_CHANGE, so progress and state icons in the rows stay current.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Asks the cache service for this activity's cache file, then checks the rows against it and
	 * gives the adapter the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceReference.get();
			cacheService.requestCache("Audio165469_cache.dat");
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio165469.this;
			cacheRefreshTask.execute();
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter loses its cache so rows stop reading from a dead service.
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
			pendingCallback = null;
		}
	};

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Takes the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * and is handed to the player; a list that could not be loaded is expanded from the resource
	 * arrays instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays true unless the player is unbound or holds a playlist with another id; it
			// decides whether the new list is pushed into the service.
			boolean wasSetInPlayerService = true;
			String action = intent.getAction();
			if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this reads "no service, or a service playlist with
				// a different id". A service with no playlist leaves the flag true and gets the
				// loaded list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					wasSetInPlayerService = false;
				}
				// Modes are read from preferences so the stored choice overrides whatever the
				// loaded list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager hands the result through its static current playlist rather than the
				// broadcast; null leaves the old list in place.
				Playlist pendingPlaylist = Audio165469_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					// The field is assigned first because syncPlaylistToPlayer compares the
					// service's playlist with this field.
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToPlayer(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded list is written back through the manager's SAVE action.
					savePlaylistFile();
					if (wasSetInPlayerService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// After a reload onto a paused player the elapsed time starts flashing again.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from resources, which also
				// starts the spinner.
				expandPlaylist();
			} else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that no save is sent, because
				// expandPlaylist already asks the manager to save after expanding.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					wasSetInPlayerService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist pendingPlaylist = Audio165469_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToPlayer(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (wasSetInPlayerService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			} else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; valueOf throws on a STATUS name outside
				// PlaylistStatus.
				String statusName = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The last refresh task started; onStop cancels it and clears the field.
	 */
	private CacheRefreshTask cacheRefreshTask;

	// Reconciles the cache flags and playback states with the current playlist.
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by whoever creates the task, before execute; doInBackground reads the activity's
		 * fields from the background thread.
		 */
		Audio165469 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// A cached flag is cleared unless autoDelete is on and the file exists. With
				// autoDelete off, every set flag is cleared.
				boolean autoDelete = CacheSettings.isFileCheckEnabled();
				boolean autoDownload = CacheSettings.isAutoQueueEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is the empty item, so
					// trackCurrent is computed against it and playback states are reset on every
					// row.
					boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					changed = false;
					// The loop stops early once cancelled; changed records whether any flag or
					// state was written.
					for (int index = 0; index < length && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean trackCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached && !(autoDelete && activity.hasCachedFile(url))) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued rows are downloaded only when auto-queue is on, the item
								// is cacheable and it is not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !trackCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row is rewritten on every pass, so a playing or paused
							// current track always makes changed true and the rows redraw.
							if (playingThisPlaylist && trackCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are checked; playback states are left
					// alone.
					int length = activity.playlist.size();
					changed = false;
					for (int index = 0; index < length && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).cached && !(autoDelete && activity.hasCachedFile(url))) {
								activity.cacheService.setItemFlag(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache skips the redraw. result is never null
			// because doInBackground returns a primitive boolean.
			if (!isCancelled()) {
				if (result.booleanValue()) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The list shown in the rows; it may be swapped for the service's instance on connect or for
	 * the manager's list on load or expand.
	 */
	private Playlist playlist;

	private CacheConnectionHandle pendingCallback;

	/**
	 * Inflated in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time the dialog
	 * shows.
	 */
	private View trackInfoView;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled by showTrackInfo, saved in the bundle, and shown by dialog 2; empty strings hide a
	 * section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching; context group 6 sets it before showDialog(3), and
	 * it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * volatile, so a write from another thread is seen here; within this class it is restored from
	 * the bundle and compared in differsFromLastFailedUrl.
	 */
	volatile String lastFailedUrl;

	/**
	 * One reused Toast, so a quick second message replaces the first one's text instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private SeekBar progressBar;
	private TextView currentTimeView;

	/**
	 * Looks the view up lazily, because onStop and the layout can leave it unset; a missing view
	 * is skipped.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; the Paused state starts
	 * it and the other states stop it and restore visibility.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView totalTimeView;

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private TextView titleView;

	/**
	 * statusText is set before the view check, so the text still reaches the bundle when the title
	 * view is missing.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity, so its posted runnables run on the main thread; dialog work from
	 * fetch listeners goes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu starts
	 * it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh menu entry; true only for an expandable playlist.
	 */
	private boolean needsRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Played on by onServiceConnected and refreshPlaylistView, which start track 0 and clear it
	 * when it is set.
	 */
	private boolean pendingPlaylistSync;

	/**
	 * Set while the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	private MenuItem refreshMenuItem;
	/**
	 * True while dialog 2 is up; it makes onCreate load the playlist with a max age of 0 and tells
	 * onSaveInstanceState to keep the scroll position.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foreground);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Type 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing pending. The pair survives
	 * the trip to the settings screen and the runtime permission dialog; a type is also used as
	 * the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio165469_activity_title);
		// The stub is replaced by the music_controls layout; with NO_ID the inflated view keeps
		// the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control that exists in the layout sends its clicks to onClick; a missing one is
		// skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// A fixed-size RecyclerView skips relayout of the list when only row contents change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (themeStyle == -1) {
			themeStyle = AppSettings.getThemeId(this);
		}
		boolean gettingTrackInfo = false;
		// On recreation the title, spinner and refresh flags come back before the playlist is set
		// up, so the decisions below see them.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(START_REFRESH_SPINNER);
			needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		pendingPlaylistSync = false;
		// If the manager is idle, an expandable playlist is loaded through it with a max age of
		// 86400000 ms, that is 24 hours, or 0 when a track-info dialog is showing or being
		// fetched. Otherwise the list is built directly from the resource arrays.
		if (!Audio165469_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio165469_track_types, R.array.Audio165469_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Uses the same id as expandPlaylist, so a built list and a later expanded one
				// compare equal by hasSameId.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio165469/playlist_637815_643741_165469";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio165469_track_files, R.array.Audio165469_track_titles, R.array.Audio165469_track_descriptions, R.array.Audio165469_track_types);
				resourceExpander.playMode = Playlist.PlayMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy: a fresh start recomputes expandability, while a restore keeps
			// the bundle values; the result arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio165469_track_types, R.array.Audio165469_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio165469_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme-based tints until the toolbar swatch supplies a foreground color.
		applyColors(-1);
	}

	/**
	 * From API 23 writing system settings needs the user's grant from the settings screen; earlier
	 * versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Remembers the request, then asks whether to open the write-settings screen; the request
	 * continues in onActivityResult when the user returns.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive opens this package's write-settings screen with request code 50. Every
				// other outcome, including cancel, clears the pending request.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bravemex.ghostsoundringtones"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Writes the sound at once when storage permission is held. Otherwise it asks, after a
	 * rationale dialog when Android wants one, using the type as request code so
	 * onRequestPermissionsResult cases 1 to 3 match it.
	 */
	private void requestWriteExternalStoragePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type is the request code here, because this callback
								// runs after the method has returned.
								ActivityCompat.requestPermissions(Audio165469.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			setSoundWithPermission(permissionType, trackIndex);
		}
	}

	/**
	 * Maps menu type to sound type: 1 gives 1, 2 gives 2, and 3 gives 4, the value soundTypeName
	 * treats as alarm. The pending request is then cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		switch (type) {
			case 1:
				setItemAsSound(trackIndex, 1);
				break;
			case 2:
				setItemAsSound(trackIndex, 2);
				break;
			case 3:
				setItemAsSound(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen. The grant is checked
		// again, and the storage step runs only when both pending values are still set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestWriteExternalStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * getString returns the stored name or SEQUENTIAL, so the fallbacks below run only when no
	 * preferences object is returned. valueOf throws on a stored name outside ShuffleMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Shuffles the local list, then the service's list only if its order differs afterwards. When
	 * both are the same instance, as after onServiceConnected adopts it, hasSameOrder holds and
	 * the list is shuffled once. The mode is committed synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				// SEQUENTIAL restores the shuffle icon with the dimmed tint; SHUFFLE only
				// brightens the icon already shown.
				case SEQUENTIAL: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Same lookup as loadShuffleMode, with OFF as the default and the fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The service gets the mode first, then the local list, the icon and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain
				// repeat icon.
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Null never counts as new. lastFailedUrl is compared here but not updated.
	 */
	private boolean differsFromLastFailedUrl(String url) {
		if (url != null) {
			return !url.equals(lastFailedUrl);
		}
		return false;
	}

	/**
	 * True only when the cache is bound, the URL is non-empty and the file at the cache path
	 * exists; it touches the disk on each call.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// touch outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Compares playlist ids, not instances, so a reloaded copy of the same list still counts;
	 * false while unbound or without a playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service is
	 * on this playlist; playing true on another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing;
		if (showPause) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Dims the inactive tint from the active one when a toolbar theme is set. Shuffle and repeat
	 * start with the inactive tint, and updateShuffleIcon or updateRepeatIcon brighten them when a
	 * mode is on.
	 */
	private void applyColors(int textColor) {
		if (textColor != -1) {
			activeTint = textColor;
		} else {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeTint = ThemeUtils.getTintColor(ThemeUtils.isDarkTheme(this, resId));
			}
		}
		inactiveTint = activeTint;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ThemeUtils.getDimmedTintColor(ThemeUtils.isDarkTheme(this, resId), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the whole list to the service and starts it at the list's current index,
			// or 0 without a list; nothing happens while the service is unbound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local current index moves and the rows redraw, with no
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the list's, so menu and button stay
				// in step.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					default:
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The scroll position is captured only while dialog 2 is up; otherwise the key is absent and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_FAILED_URL, lastFailedUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_REFRESH_SPINNER, refreshPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning from the background an expandable list is checked again: EXPANDED
		// triggers another expand, and SAVED reloads the file with the 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio165469_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		int itemId;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				shuffleMode = loadShuffleMode();
				itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatSubItem = repeatModeSubMenu.findItem(itemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either pinned to the toolbar or removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only for expandable lists; a spinner asked for before the menu existed
		// starts now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds managed dialogs: 2 shows track info and 3 is a cancelable progress dialog.
	 * onPrepareDialog fills them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, before the activity can be stopped.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, with the list's player state and
	 * current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_KEY, index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Needs external storage mounted; refuses live streams, and ringtones on a device without a
	 * phone radio. Otherwise it passes item, folder and type to SetRingtoneService.
	 */
	private void setItemAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String soundTypeName = soundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = soundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other type throws, so callers map menu type 3 to 4 first.
	 */
	private String soundTypeName(int type) {
		String soundTypeName;
		switch (type) {
			case 1: {
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case 2: {
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case 4: {
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return soundTypeName;
	}

	/**
	 * Treats a missing TelephonyManager as having a radio; PHONE_TYPE_NONE means no radio, which
	 * hides and refuses the ringtone option.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every section of dialog 2 is shown only when its text is non-empty; an empty title falls
		// back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known; it is restored only when there is
								// a description.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item: stream metadata, an asset file, or
			// any other file. Without an item, a posted runnable removes the dialog after
			// onPrepareDialog returns and a toast says no track information could be had.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A stream URL equal to lastFailedUrl skips the query and shows empty info.
					if (differsFromLastFailedUrl(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask task = new StreamInfoTask(new Audio165469TrackLoadListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					Audio165469MetadataLoadListener trackInfoListener = new Audio165469MetadataLoadListener(this, trackItem);
					// An asset path is the playlist folder plus the file name when the folder is
					// non-empty; folder "sounds" and uri "boo.mp3" give "sounds/boo.mp3". openFd
					// throws IOException when the asset cannot be opened, and a fallback runnable
					// is posted instead.
					if (trackItem.isAsset()) {
						LocalFileInfoTask task = new LocalFileInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio165469FallbackTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						FileInfoTask task;
						trackInfoTask = task = new FileInfoTask(trackInfoListener);
						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio165469NoTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Called when a fetch ends. The task is cleared here, and the dialog swap is posted to the
	 * handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only the shared TrackInfo.empty() instance counts as no info, since this is
					// an identity check.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							// With a song title the heading becomes the item title, a blank line
							// and the song; for "Ghost FM" playing "Boo" it reads "Ghost FM", a
							// blank line, "Boo".
							trackInfoTitle = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						String statusString = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusString
								+ newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so dialog 2 hides those
					// sections; the description comes from the item and scrolling restarts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so it cannot post a dialog to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved only while the manager is not already saving or expanding
		// it.
		if (playlistExpandable) {
			if (!Audio165469_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceConnected = false;
			// A bind still in flight is unbound too, and the next onStart binds again.
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		titleView = null;
		progressBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Looks the seek bar up on every call. It is enabled only while the service plays this list. A
	 * null titleView, left by playTrack or onStop, makes it reload the title from the service.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// A playing service starts the once-a-second progressUpdater.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the bar and time every 1000 ms and posts itself again only while the service plays, so
	 * pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The share text prefers the service's track title plus a remote URL, then the local
		// current item, then the app name.
		if (id == R.id.share) {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if (title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
				}
				AudioItem streamItem = audioService.getCurrentItem();
				if (streamItem != null && streamItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += streamItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
			}
			if (shareText.length() == 0) {
				String appName = AppSettings.getAppName(this, themeStyle);
				shareText = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll row is saved before the list is rebuilt, so refreshPlaylistView can
			// return to it.
			saveListPosition();
			expandPlaylist();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The first call creates the adapter with this activity as click and menu listener and gives
	 * it the cache; later calls only swap the list. Then the saved row is scrolled into view.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165469));
				((PlaylistAdapter) playlistView.getAdapter()).setCache(cacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(LIST_POSITION_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Once the service is bound, track 0 starts if the player is stopped, or paused on
				// another list.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Asks the manager to save the list to Audio165469_playlist.json.
	 */
	private void savePlaylistFile() {
		// The playlist travels to the manager through setCurrentPlaylist rather than the intent,
		// so it must be set before startService.
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.SAVE", null, this, Audio165469_PlaylistManager.class);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165469_playlist.json");
		Audio165469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge goes to the manager in milliseconds.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.LOAD", null, this, Audio165469_PlaylistManager.class);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165469_playlist.json");
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Each entry uses its action as group id and the track index as item id; onContextItemSelected
	 * reads both back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs both the switch and a phone radio.
				if (ringtoneEnabled) {
					if (hasPhoneRadio()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	/**
	 * The local index moves first, and the item is then looked up through the adapter. The service
	 * gets the list and a play intent for the index; if it is not connected yet, a bind is also
	 * started with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track index from onCreateTrackMenu; -1 goes straight to the base
		// class.
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Groups 14 and 15 both play the track.
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				// Pause acts only when the service is on this list and the index is its current
				// track.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean matches = playlist.hasSameId(audioService.getPlaylist());
						if (matches) {
							matches = playlist.isCurrentIndex(index);
						}
						if (matches) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Stop acts under the same condition as pause.
				case 17: {
					if (audioService != null && playlist != null) {
						boolean matches = playlist.hasSameId(audioService.getPlaylist());
						if (matches) {
							matches = playlist.isCurrentIndex(index);
						}
						if (matches) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// On the current track of this list, playback seeks to 0 and the cached progress
				// resets. For any other track only the cached progress resets, and only while the
				// cache is bound.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean modified = false;
						boolean matches = playlist.hasSameId(audioService.getPlaylist());
						if (matches) {
							matches = playlist.isCurrentIndex(index);
						}
						if (matches) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Track info stores the item and opens dialog 3, whose onPrepareDialog starts the
				// fetch.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// The chain runs write-settings first, then storage permission, then
				// setItemAsSound. For example, alarm on API 23 without a grant opens settings;
				// returning with the grant sends request code 3, and its result calls
				// setItemAsSound(index, 4).
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestWriteExternalStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestWriteExternalStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWriteExternalStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				// Shares describeTrack's text, or the app name when the item gives nothing.
				case 4: {
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0) {
									String appName = AppSettings.getAppName(this, themeStyle);
									shareText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Downloads a cacheable, non-live track. Without a bound cache, the service is
				// started with AUTOPLAY true, and AudioCacheServiceReceiver plays the row once
				// DOWNLOADED or ALREADY_IN_CACHE arrives with that flag.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadItem(audioItem.uri, false, true);
									} else {
										Intent downloadIntent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				// Same as 11, but AUTOPLAY is false, so the row is only redrawn when the download
				// ends.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadItem(audioItem.uri, false, false);
									} else {
										Intent downloadIntent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache; there is no intent fallback.
				case 13: {
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound cache, or through a DELETE intent to
				// the cache service.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * This builds "title (album, artist, year)" from the non-empty parts. For example, title
	 * "Boo", no album, artist "Ghosts" and year "2001" give "Boo (Ghosts, 2001)". With no details
	 * it gives the title alone. Remote items append the URL, and an untitled item uses the URL
	 * alone. The result is wrapped in listening_to, or empty when there is nothing to describe.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasYear = year != null ? year.length() > 0 : false;
				String details = "";
				if (hasAlbum || hasArtist || hasYear) {
					details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
				} else {
					details = title;
				}
				description = details;
				// Remote items append their URL after a space, so a titled stream shares both name
				// and address.
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null) {
					if (url.length() > 0) {
						description = audioItem.uri;
					}
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestWriteExternalStoragePermission; only the first result
		// counts, an empty result (an interrupted request) sets nothing, and the pending pair is
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 1);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 2);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 4);
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The expander result reaches the manager through setCurrentPlaylist. The resource ids travel
	 * in the intent, and the list is saved after expanding.
	 */
	private void expandPlaylist() {
		// The application context is used for the intent, so the manager is not tied to this
		// activity instance.
		Intent intent = new Intent("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165469_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio165469/playlist_637815_643741_165469";
		expander.playMode = Playlist.PlayMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio165469_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165469_track_files);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165469_track_titles);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165469_track_descriptions);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165469_track_types);
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165469_playlist.json");
		intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts after the request, or waits as refreshPending if the menu is not
		// built yet.
		startRefreshSpinner();
	}

	/**
	 * Without a menu item, refreshPending lets onCreateOptionsMenu start the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending too, so a spinner that never showed does not start later.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	// Hands the new playlist to the player, keeping the track it is currently on.
	private void syncPlaylistToPlayer(Playlist newPlaylist) {
		// If the service's list is another object with a different id, the new list is not handed
		// over. With the same id, the service's current track is carried across: by index if that
		// item still matches, else by item lookup, then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, a service on index 3 whose item moved to index 5 in the new
					// list gets index 5, while a track missing from the new list leaves its index
					// unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so rows show playback correctly; a service with no
				// list skips this and simply receives the new one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is read again on each start, in case the preference changed while the
		// activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with START and BIND_AUTO_CREATE creates the player if needed; the connection
		// arrives later in playerConnection.
		if (!serviceConnected) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.bravemex.ghostsoundringtones.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, so a second onStart without
		// onStop does not register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravemex.ghostsoundringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DELETED");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		// The service is often not connected yet here, which leaves the seek bar disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}
}
