/*
 * Runs queued playlist requests on the service's single background worker thread: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves the current
 * playlist to a file. Each step records its progress through setStatus, which writes the status
 * name to private shared preferences, so the static getStatus, isLoading, isSaving and isExpanding
 * checks can read it from any context. Results go out as broadcasts that carry the filename, the
 * playlist id or the status. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, while expand and save read it, so a load, an expand or setCurrentPlaylist
 * must come first. Cancel requests are handled in onStartCommand, which flags the active file
 * handler and expander.
 */
package com.bravemex.ghostsoundringtones;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio165464_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
	 * name, and onDestroy reads it from another thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the handler or expander while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFileHandler fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so later load and expand
	 * requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance; expand and save read it, and the static
	 * accessors expose it to other classes.
	 */
	private static Playlist currentPlaylist;

	public Audio165464_PlaylistManager() {
		super("Audio165464_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of zero or less turns off
				// the age check in loadPlaylist.
				final long maxAgeInMilliSecs 
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// The cancel checks come before the null check, so a load that was cut short
					// reports CANCELLED_LOADING instead of the not-loaded broadcast.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Sending broadcast to notify receivers of successful playlist load.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current before the broadcast is
								// sent, so receivers that call getCurrentPlaylist see it; the
								// status stays FRESH from loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Sending broadcast to notify receivers playlist not loaded
							// (whether or not there was an error loading it).
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why nothing was loaded. It is STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					// A missing or empty filename fails at once, without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = Audio165464_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// The four ids name string-array resources that the expander reads side by
					// side.
					final int filesResId 
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId 
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId 
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId 
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename 
						= intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding 
						= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel that has already arrived ends the request before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, name, modes and
								// owner; only the tracks come from the resource arrays.
								expander.playMode = sourcePlaylist.playMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns and takes priority over a built
					// playlist, so a cancelled run never replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Sending broadcast to notify receivers of successful playlist expansion.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then a saved or error broadcast, and the
						// status moves on to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename 
					= intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio165464_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do - cancellation is set in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		// A maximum age at or below this threshold turns the staleness check off.
		final long START_MILLISECS = 0L;
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistFileHandler();
		if (fileHandler != null) {
			try {
				// The time is read before the load, so the file's age is measured from when the
				// request started.
				final long currentTimeInMilliSecs = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					final long ageMillis 
						= currentTimeInMilliSecs - fileHandler.timestamp;
					// With the default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE
					// and never parsed; a timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeInMilliSecs > START_MILLISECS 
							&& (ageMillis < START_MILLISECS || ageMillis > maxAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!fileHandler.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load handler in the field, so a cancel arriving now targets the
			// save.
			fileHandler = new Playlist.PlaylistFileHandler(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//Sending broadcast to notify receivers of successful playlist save.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the shared failure path below, which covers both rejected
				// arguments and IO errors.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MGR_PREFERENCES,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this one sees
				// the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MGR_PREFERENCES,Context.MODE_PRIVATE);
		// When no value is stored, UNKNOWN is returned; a stored name is turned back into the enum
		// with valueOf.
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An EXPANDING status makes both isLoading and isSaving true.
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is flagged to
		// cancel and a pending or running expansion is cancelled, before the service is destroyed.
		if (status != PlaylistStatus.SAVING && 
				fileHandler != null && 
				(fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.action 
				= Playlist.PlaylistFileHandler.Action.CANCEL;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// an earlier request is still running; the queued CANCEL itself does nothing in
    	// onHandleIntent.
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (fileHandler != null) {
    				fileHandler.action = Playlist.PlaylistFileHandler.Action.CANCEL;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Terminate execution after the current intent is processed.
    			this.stopSelf();
    		}
    	}
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
	 * Sends broadcast indicating error loading, expanding or saving playlist. 
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sending broadcast to notify receivers of unsuccessful playlist action 
		// (loading, expanding or saving).
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING;
		// the filename and playlist id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60*60*1000;
	
	private static final String PLAYLIST_MGR_PREFERENCES
		= "com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager";
	
	private static final String ACTION_LOAD = 
			"com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID
			= "com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREFERENCE_STATUS
			= "STATUS";
	
	/**
	 * Prefix of every broadcast action below; receivers must register for the full strings.
	 */
	private static final String BROADCAST_PACKAGE =
			"com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast";
	static final String ACTION_PLAYLIST_LOADED_BROADCAST = BROADCAST_PACKAGE + ".PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PACKAGE + ".PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED_BROADCAST = BROADCAST_PACKAGE + ".PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED_BROADCAST
		= BROADCAST_PACKAGE + ".PLAYLIST_EXPANDED";
	static final String ACTION_ERROR_BROADCAST =
			BROADCAST_PACKAGE + ".ERROR";
	

}
