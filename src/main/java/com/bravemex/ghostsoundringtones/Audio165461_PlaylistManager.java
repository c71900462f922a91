/*
 * Runs playlist loading, expanding and saving as queued jobs on the worker thread of an
 * IntentService, chosen by the LOAD, EXPAND, SAVE and CANCEL actions of the incoming intent. Each
 * job reports its outcome through a broadcast and records its progress with setStatus, which keeps
 * the value in a field and in SharedPreferences so that readStatus and the static is… helpers can
 * query it from other components. The playlist that was loaded or expanded is held in a static
 * field that getCurrentPlaylist and setCurrentPlaylist share. EXPAND and SAVE both work on that
 * playlist, so they rely on an earlier LOAD or an earlier call to setCurrentPlaylist. CANCEL is
 * handled on the main thread in onStartCommand, which can stop a job that onHandleIntent is still
 * running.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165461_PlaylistManager extends IntentService {
	
	/**
	 * Name of the SharedPreferences file where the status is stored under the key "STATUS".
	 */
	static final String Prefs = "com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this handler
	 * while onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistFileHandler playlistFile; 
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays reachable after this service instance stops, for as long as
	 * the process lives.
	 */
	static private Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
	 * jobs on the same instance report a cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio165461_PlaylistManager() {
		super("Audio165461_PlaylistManager");
	}		
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Updates the field first and then commits synchronously, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored strings come from name(), so
	 * valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return(status);
	}

	/**
	 * Sends the current status with the error, so receivers can tell a not-found file, a
	 * cancellation and a save failure apart; the filename and playlist ID extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save that is running is not interrupted, but a load that is running or pending is
		// cancelled by setting the handler's action; an expansion is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.action = Playlist.PlaylistFileHandler.Action.CANCEL;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is checked here, not in onHandleIntent, because that method runs queued intents
		// one at a time and would reach this intent only after the current job ends; the intent is
		// still passed to super, and onHandleIntent then ignores it.
		if (intent != null && "com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.action = Playlist.PlaylistFileHandler.Action.CANCEL;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, because loadPlaylist leaves
					// the status at LOADING on cancel and would otherwise be reported as not
					// loaded.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean broadcastSuccess = false;
				Playlist currPlaylist = getCurrentPlaylist();
				if (currPlaylist != null) {
					final String playlistID = currPlaylist.id;
					// Each ID must name a string array resource; expand takes the files, titles,
					// descriptions and track types arrays together.
					final int filesResID = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME");
					// A missing filename passes this check, and in that case savePlaylist ends
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
														intent.getBooleanExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that a CANCEL or onDestroy can cancel it during
							// expand; the copied modes and owner let the expanded playlist keep
							// the settings of the current one.
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.playMode = currPlaylist.playMode;
								expander.shuffleMode = currPlaylist.shuffleMode;
								expander.repeatMode = currPlaylist.repeatMode;
								expander.ownerClassName = currPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					// True when no expander was created or it was not cancelled, so a cancellation
					// during expand wins over any playlist it returned.
					broadcastSuccess = ((expander == null) || !expander.isCancelled());
					if (!broadcastSuccess) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
						// The save runs after the expanded broadcast on the same worker thread, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);							
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist exists, so there is nothing to expand and no playlist ID
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and turns a null playlist or filename into
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME"));
			} else if ("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}

	/**
	 * Returns a playlist only when the file is fresh. Otherwise it returns null with status
	 * NOT_FOUND, STALE or ERROR_LOADING, also when the file reported an error. If the file was
	 * cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	
		long now, ageMillisecs;
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFileHandler();
		if (playlistFile != null) {
			try {
				// The time is read before the load, so the age is measured from the start of the
				// job.
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// For example, a timestamp one hour before now gives 3600000 ms, which is
					// within the default maximum; a timestamp later than now gives a negative age,
					// which counts as stale.
					ageMillisecs = now - playlistFile.timestamp;
					// A non-positive maximum age means the file never goes stale
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (!playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				playlist = null; // Will have already been set to null, but just to make things explicit
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null; // Will have already been set to null, but just to make things explicit
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * Every failure case, whether a null playlist, a null or empty filename or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it, and while the status is SAVING
			// onDestroy leaves it running.
			playlistFile = new Playlist.PlaylistFileHandler(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165461.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Overwrites the shared playlist for every caller in the process; passing null clears it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

}
