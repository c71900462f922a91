package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread.
 * Results and errors are reported through broadcasts, and the current state is kept in
 * SharedPreferences so that it can be queried through the static helpers.
 */
public class Audio165471_PlaylistManager extends IntentService {

	private static final String PREFS_STUB = "com.bravemex.ghostsoundringtones.Audio165471";
	private static final String PREFS_NAME = PREFS_STUB + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_STUB = "com.bravemex.ghostsoundringtones.PlaylistManager.extra";

	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  =
		PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		PREFS_NAME + ".broadcast.ERROR";
		
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_STUB + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_STUB + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_STUB + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_STUB + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		EXTRA_STUB + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_STUB + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_STUB + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		EXTRA_STUB + ".STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_STUB + ".SAVE_AFTER_EXPANDING";

	/**
	 * Static so that it survives between service instances and can be read by the static getter.
	 * The volatile fields below are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileHandler playlistFile; 
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is used when a load request carries no
	 * max-age extra, and it fits in int arithmetic.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
	
	/**
	 * Returns the last Playlist processed by this Service, or null if none are available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so that a cancel in onStartCommand, or onDestroy, can stop this
		// handler while it runs.
		playlistFile = new Playlist.PlaylistFileHandler();
		
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed handler leaves the playlist null, and a failed one sets
				// ERROR_LOADING. The caller then reports a cancelled handler as cancelled and a
				// failed one as not loaded.
				if(playlistFile.isCancelled()) {
					// handler was cancelled - nothing is read
		        } else if(playlistFile.hasFailed()) {
		        	// handler has failed - nothing is read
		        	updateStatus(PlaylistStatus.ERROR_LOADING);
		        } else {
		        	// read the file unless it is older than allowed
		        	long age = now - playlistFile.timestamp;
		        	// A max age of zero or less disables this check. A negative age, meaning a
		        	// modified time ahead of the clock, counts as stale. With the default of
		        	// 86,400,000 and a file 25 hours old, the age is 90,000,000, so the status
		        	// becomes STALE and nothing is read.
		        	if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
		        		updateStatus(PlaylistStatus.STALE);
		        	} else {
		        		playlist = playlistFile.getPlaylist(this);
		        		updateStatus(PlaylistStatus.FRESH);
		        	}
				}
			} catch(FileNotFoundException e) {
				// A missing file is not treated as an error. The caller broadcasts
				// PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns the PlaylistStatus value from the SharedPreferences data.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned while nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PREF_STATUS)){
			String resultStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Only updateStatus writes this value, always as a constant's name. Renaming a
			// PlaylistStatus constant makes valueOf throw for a value stored under the old name.
			result = PlaylistStatus.valueOf(resultStr);
		}
		return result;
	}
	
	
	/**
	 * Sets the last playlist output.
	 * It is kept in a static field, so it outlives this service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

		
	/**
	 * Returns true if the current status indicates the Service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the current status indicates the service is either loading
	 * a playlist or expanding one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * Returns true if the current status indicates the service is either saving
	 * a playlist or expanding one.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING.
		if((playlist != null) && (filename != null) && !("".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it. onDestroy leaves the handler running while
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistFileHandler(playlist);
			if(playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// The status must be set before broadcastError, because the broadcast reads the status
		// field.
		updateStatus(PlaylistStatus.ERROR_SAVING);	// failure
		broadcastError(filename, null);
	}


	private void updateStatus(PlaylistStatus status) {
		// The field copy feeds broadcastError and onDestroy. The preference copy feeds the static
		// helpers, which have no instance.
		this.status = status;
		
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error message including the current status and supplied ID values.
	 * Only one of filename or playlistId should be non-null. 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
		return;
	}
	
	
	/**
	 * IntentService needs a public no-argument constructor. The string names the worker thread.
	 */
	public Audio165471_PlaylistManager() {
		super("Audio165471_PlaylistManager");
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// A handler is not stopped during a save, so a write in progress can finish.
		if((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile.isRunning() || playlistFile.isPending())) {
			// Playlist file handler has started but not yet stopped, so stop it
			playlistFile.action = Playlist.PlaylistFileHandler.Action.CANCEL;
		}
		if((expander != null) && (expander.isRunning() || (expander.isPending()))) {
			// playlist expander has started but not finished, so cancel it
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after the load returns, because a cancel can
					// arrive at any point during it. A cancelled expander left over from an
					// earlier expand in this instance also makes the load report as cancelled.
					if(cancelRequested ||
						((playlistFile != null) && playlistFile.isCancelled()) ||
						((expander != null) && expander.isCancelled())){
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						// successfully loaded
						if(playlist != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success. The status stays FRESH
							// as set by loadPlaylist.
							currentPlaylist = playlist;
							reply.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(reply);
						}
					} else {
						// failed to load
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(reply);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);	// failure
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Works on whatever the last load or expand left in the static field. Without one,
				// it fails with ERROR_EXPANDING and no ID.
				Playlist inputPlaylist = currentPlaylist;
				if(inputPlaylist != null) {
					Playlist expanded = null;
					final String playlistId = inputPlaylist.id;
					// All four IDs must be supplied. A missing one defaults to 0, which is not a
					// valid resource ID, so getStringArray throws.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = (!("".equals(filename)) &&  
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if(inputPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field so that a cancel or onDestroy can reach the
							// running expansion.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.playMode = inputPlaylist.playMode;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								expander.ownerClassName = inputPlaylist.ownerClassName;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel takes precedence over any result the expander produced.
					if((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the input, so a following save or expand uses the expanded
							// playlist.
							currentPlaylist = expanded;
							reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(reply);
						}
						// ...now save it if requested
						if(save) {
							// Listeners receive PLAYLIST_EXPANDED first. The status then moves to
							// SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);	// updates PlaylistStatus and sends message
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);	// savePlaylist sets ERROR_SAVING on failure
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); // sends message
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP - request is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests here, before they are queued for the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while the worker may be busy. The flag is never reset,
			// so every later load or expand in this instance reports as cancelled.
			cancelRequested = true;
			if(playlistFile != null) playlistFile.action = Playlist.PlaylistFileHandler.Action.CANCEL;
			if(expander != null) expander.cancel();
			// Stopping leads to onDestroy, which stops any handler or expander still active.
			stopSelf();
		}
			
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
