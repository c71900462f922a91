/*
 * Runs playlist work on a background worker, one queued intent at a time: LOAD reads a playlist
 * file and checks its age, EXPAND builds a full playlist from the current compact one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results are kept in a
 * static field that other classes read through getCurrentPlaylist(). The progress status is
 * written to private shared preferences by updateStatus(), so other components can poll it through
 * readStatus() and the static status checks. Outcomes are announced by broadcasts that carry only
 * a file name, a playlist id or a status name. A CANCEL intent is acted on in onStartCommand(),
 * apart from the worker thread, by setting volatile flags that a running load or expand checks.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*=============================================================================================

Background service for loading, saving, expanding and cancelling work on playlists.
The current state is kept in shared preferences and reported through broadcasts.

=============================================================================================*/
public class
Audio165469_PlaylistManager extends IntentService                                                                               {
//------------------------------------------------------------------------------------------------------------------------------------------------------
// private class static
private static Playlist currentPlaylist = null;

//------------------------------------------------------------------------------------------------------------------------------------------------------
// package-private class static (accessible throughout package)
static Playlist
getCurrentPlaylist() {
    // Gives the shared static playlist, which stays null until a LOAD or EXPAND succeeds or
    // setCurrentPlaylist() is called; it is never written to preferences, so a new process starts
    // with none.
    return currentPlaylist;
}
/**
 * Reads the last status written by updateStatus() from the same preferences file, so it works from
 * any component without a reference to the running service. It gives UNKNOWN when the key was
 * never written; a stored name that matches no PlaylistStatus constant makes valueOf throw
 * IllegalArgumentException.
 */
static PlaylistStatus
readStatus(ContextWrapper context) {
    SharedPreferences prefs;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    prefs = context.getSharedPreferences("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
        if (prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            status = PlaylistStatus.UNKNOWN;
        }
    }

    return status;
}
// note, does not set status. Setting (information) status is done explicitly by using updateStatus()

static void
setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
// private class variables
private volatile boolean cancelRequested;
/**
 * Volatile because onStartCommand() and onDestroy() reach cancelRequested and these two handlers
 * from outside the worker thread, to cancel them while onHandleIntent() is using them.
 */
private volatile Playlist.PlaylistFileHandler fileHandler;
private volatile Playlist.PlaylistExpander expander;
/**
 * In-memory copy of the last value passed to updateStatus(); broadcastError() and the
 * PLAYLIST_NOT_LOADED broadcast read it, so updateStatus() must run before they are sent.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
//------------------------------------------------------------------------------------------------------------------------------------------------------
private Playlist
loadPlaylist(String fileName, long max_age_milliseconds) {
    long currentTime = System.currentTimeMillis();
    long fileTime;
    long diff;
    Playlist p = null;

    // set up fileHandler
    fileHandler = new Playlist.PlaylistFileHandler();
    if (fileHandler != null) {

        try {
            // The handler is stored in the field before load() runs, so a CANCEL arriving
            // meanwhile can set its action to CANCEL.
            fileHandler.load(this, fileName);

            // A cancelled or failed handler makes this return null. A cancel leaves the status as the
            // caller set it, normally LOADING; a failure sets ERROR_LOADING.
            if ((fileHandler.isCancelled()) || (fileHandler.hasFailed())) {
                // the file handler was cancelled or has failed, nothing is read
                if (!fileHandler.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else {
                fileTime = fileHandler.timestamp;
                // Example: with the default max age of 86400000 ms, a file stamped 90000000 ms
                // before currentTime gives a diff of 90000000, which exceeds the limit and yields
                // STALE. A max age of zero or less skips the check, so any timestamp is accepted.
                diff = currentTime - fileTime;

                // a file dated in the future or older than max_age_milliseconds counts as stale
                if ((max_age_milliseconds > 0) && ((diff < 0) || (diff > max_age_milliseconds))) {
                    // A stale file returns null with no playlist read, so the caller sends
                    // PLAYLIST_NOT_LOADED with STATUS set to STALE.
                    updateStatus(PlaylistStatus.STALE);
                }
                else {
                    // read playlist from file
                    p = fileHandler.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            // There is no appropriate playlist file upon which to base a new playlist
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // There is an appropriate playlist file but it cannot be read
            e.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so its catch must come first;
            // otherwise a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
    }

    // Null when the file is stale, missing or unreadable, or when the handler was cancelled or failed.
    return p;
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
private void
savePlaylist(Playlist p, String fileName) {

    // With no playlist, or a null or empty name, this fails at once with ERROR_SAVING and an error
    // broadcast. The FILENAME extra is left off when the name is null.
    if ((p == null) || (fileName == null) || ("".equals(fileName))) {
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }

    Intent intent;
    updateStatus(PlaylistStatus.SAVING);
    // Replacing the field means a later cancel targets this save handler, but onDestroy() leaves
    // it alone while the status is SAVING.
    fileHandler = new Playlist.PlaylistFileHandler(p);
    if (fileHandler != null) {

        try {
            fileHandler.save(this, fileName);
            // SAVED is written before PLAYLIST_SAVED is sent, so a receiver that calls
            // readStatus() sees the finished state.
            updateStatus(PlaylistStatus.SAVED);

            intent = new Intent();
            intent.setAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
private void
updateStatus(PlaylistStatus newStatus) {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    // The in-memory field is set first, so broadcastError() reports the new status even when the
    // preferences cannot be opened.
    status = newStatus;
    prefs = this.getSharedPreferences("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
        editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit() writes synchronously, so readStatus() in another component sees the value
            // as soon as this returns, before any broadcast that follows.
            editor.commit();
        }
    }
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
private void
broadcastError(String fileName, String playlistId) {
    Intent intent;

    intent = new Intent();
    intent.setAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Always carries the current status name, which tells the receiver which step failed, for
    // example ERROR_SAVING or CANCELLED_EXPANDING; the file name and playlist id are added only
    // when not null.
    intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
        intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
        intent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
// static methods
static boolean
isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
static boolean
isLoadingOrExpanding(ContextWrapper context) {
    // These checks read the persisted status, not the service fields, so they answer for any
    // caller even when no service instance exists.
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
static boolean
isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------------------------------------------
public
Audio165469_PlaylistManager() {
    // The name is passed to IntentService for its worker thread.
    super("Audio165469_PlaylistManager");
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public void
onCreate() {
    super.onCreate();
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public void
onDestroy() {
    // While the status is SAVING, the file handler is left to finish. Otherwise a handler that is
    // running or pending is told to stop by setting its action to CANCEL.
    if (status != PlaylistStatus.SAVING) {
        if (fileHandler != null) {
            if ((fileHandler.isRunning()) || (fileHandler.isPending())) {
                fileHandler.action = Playlist.PlaylistFileHandler.Action.CANCEL;
            }
        }
    }
    if (expander != null) {
        if ((expander.isRunning()) || (expander.isPending())) {
            expander.cancel();
        }
    }
    super.onDestroy();
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected void
onHandleIntent(Intent intent) {
    String action;
    Intent broadcast;

    // IntentService hands intents to this method one after another on its worker thread, so LOAD,
    // EXPAND and SAVE never overlap within one service instance.
    if (intent != null) {
        action = intent.getAction();

        if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so isLoadingOrExpanding() is
            // true for the whole load, including a load that ends in an error.
            updateStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
            long max_age_milliseconds = intent.getLongExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if ((fileName != null) && (!"".equals(fileName))) {
                // attempt to load and read the playlist
                Playlist newPlaylist = loadPlaylist(fileName, max_age_milliseconds); // may return null and update status
                // Cancellation is checked before the result, so a CANCEL that arrives after the
                // file was read still reports CANCELLED_LOADING and leaves currentPlaylist
                // unchanged. Any of the three flags counts, including an expander kept in the
                // field from an earlier EXPAND in this instance.
                if (((cancelRequested) || ((fileHandler != null) && (fileHandler.isCancelled()))) || ((expander != null) && (expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (newPlaylist != null) {
                    // Broadcast playlist loaded
                    if (newPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before sending, so a receiver of PLAYLIST_LOADED
                        // already finds the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", fileName);
                        // don't broadcast whole playlist, receiver can access via getCurrentPlaylist()

                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // playlist was not loaded
                    broadcast = new Intent();
                    broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            }
            else {
                // filename was null or empty
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is set even when there is no current playlist, and it stays until one of
            // the outcomes below replaces it.
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the static playlist left by an earlier LOAD or EXPAND, not from
            // data in the intent; the intent only gives the resource ids and the save options.
            Playlist compactPlaylist = currentPlaylist;
            String compactPlaylistId = null;
            int files_res_id = 0;
            int titles_res_id = 0;
            int descriptions_res_id = 0;
            int trackTypes_res_id = 0;
            String expandedFileName = "";
            boolean saveExpandedPlaylist = false;

            Playlist expandedPlaylist = null;

            if (compactPlaylist != null) {
                compactPlaylistId = compactPlaylist.id;

                files_res_id = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                titles_res_id = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptions_res_id = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypes_res_id = intent.getIntExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                expandedFileName = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME");
                // Saving happens only when SAVE_AFTER_EXPANDING is true and the name is not empty.
                // A missing FILENAME extra gives null, which passes this test, so savePlaylist()
                // then reports ERROR_SAVING.
                if (("".equals(expandedFileName)) || (!intent.getBooleanExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveExpandedPlaylist = false;
                }
                else {
                    saveExpandedPlaylist = true;
                }

                // A CANCEL that came in before expansion started stops here, before any resources
                // are read.
                if (cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                    return;
                }
                else if (compactPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is stored in the field before the arrays are read and
                        // expand() runs, so onStartCommand() or onDestroy() can cancel it during
                        // expansion.
                        expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] tracktypes = null;
                        if (expander != null) {
                            files = res.getStringArray(files_res_id);
                            titles = res.getStringArray(titles_res_id);
                            descriptions = res.getStringArray(descriptions_res_id);
                            tracktypes = res.getStringArray(trackTypes_res_id);

                            expander.playMode = compactPlaylist.playMode;
                            expander.shuffleMode = compactPlaylist.shuffleMode;
                            expander.repeatMode = compactPlaylist.repeatMode;
                            expander.ownerClassName = compactPlaylist.ownerClassName;

                            expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // A cancel during expand() takes priority over any result, so currentPlaylist
                // keeps the compact playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // Broadcast playlist expanded
                    if (expandedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The compact playlist is replaced for all callers before the broadcast;
                        // the optional save below writes this expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        // don't broadcast whole playlist, receiver can access via getCurrentPlaylist()

                        sendBroadcast(broadcast);
                    }
                    // The save runs after the broadcast on the same worker, so the status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, expandedFileName);
                    }
                }
                else {
                    // Reached when no expanded playlist was produced, for example when build()
                    // gave null or no resources were available.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compactPlaylistId);
                }
            }
            else {
                // there is no playlist to expand
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; with no playlist loaded,
            // savePlaylist() sets ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand()
        }
    }
}

//------------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public int
onStartCommand(Intent intent, int flags, int startid) {
    // This runs apart from the worker, so a CANCEL takes effect while a LOAD or EXPAND is still
    // inside onHandleIntent(). The flag is never cleared, so it stays set for the rest of this
    // instance's life.
    if ((intent != null) && ("com.bravemex.ghostsoundringtones.Audio165469.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
        cancelRequested = true;
        if (fileHandler != null) {
            fileHandler.action = Playlist.PlaylistFileHandler.Action.CANCEL;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Asks the service to stop; onDestroy() then runs its own cancel checks on any handler
        // that is still running or pending.
        stopSelf();
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent() does nothing with it.
    return super.onStartCommand(intent, flags, startid);
}
//------------------------------------------------------------------------------------------------------------------------------------------------------
}
