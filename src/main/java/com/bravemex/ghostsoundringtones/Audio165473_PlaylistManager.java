/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a filename or
 * playlist id. Progress goes into an instance status field and is mirrored into private
 * SharedPreferences, so other components can poll it through the static getStatus helpers without
 * holding the service. A finished playlist is handed over through a static field rather than an
 * intent extra, and receivers read it with getCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which flags whichever loader or expander the worker is using.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165473_PlaylistManager extends IntentService {
    // instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so every later load or expand handled by this
     * same instance also sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent file handler, which is used for both loading and saving, so that
     * cancel and onDestroy can reach whichever one is current.
     */
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistExpander expander;

    // private static members
    private static Playlist currentPlaylist;

    // preferences
    private static final String PREFS_FILE_NAME
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager";

    /**
     * The stored value is always a PlaylistStatus name written by setStatus, which is what lets
     * getStatus parse it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    // actions
    public static final String ACTION_LOAD
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.CANCEL";

    // broadcasts
    public static final String PLAYLIST_LOADED
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR
            = "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.ERROR";

    // extras
    public static final String EXTRA_STATUS
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // default values
    public static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day in milliseconds

    @SuppressWarnings("unused")
    public Audio165473_PlaylistManager() {
        super("Audio165473_PlaylistManager");
    }

    /**
     * The field is static, so it is shared by every caller in the process and keeps its value
     * after the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the preferences on every call rather than the instance field, so it reflects the last
     * committed status even when no service instance exists; an absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cxtWrap) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cxtWrap.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Both LOADING and EXPANDING count here because either job will replace the current playlist
     * when it finishes.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cxtWrap) {
        PlaylistStatus status = getStatus(cxtWrap);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cxtWrap) {
        PlaylistStatus status = getStatus(cxtWrap);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cxtWrap) {
        PlaylistStatus status = getStatus(cxtWrap);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService queues intents for one worker thread, so a CANCEL handled only in
     * onHandleIntent would wait until the running job ended; here it takes effect at once. The
     * intent is still passed to super, so it is also queued and later reaches the empty CANCEL
     * branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancels the file handler by setting its action field, which is the only
                    // cancellation route the handler exposes here.
                    loader.action = Playlist.PlaylistFileHandler.Action.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any handler or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // With no extra the default one-day limit applies; zero or a negative value turns
                // the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive while load is running, so all three sources are checked
                    // after it returns; the expander term also catches an expander cancelled
                    // during an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is kept in the static field; receivers use getCurrentPlaylist()
                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        // When loading fails without a cancel, the status here is whatever
                        // loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), which lets a
                        // receiver tell an old file from a missing or broken one.
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any load
                    // attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Takes a local copy of the static field so that the rest of this branch works on
                // one playlist even if the field changes.
                Playlist currentPlaylist = Audio165473_PlaylistManager.currentPlaylist;
                String originalPlaylistId = null;
                if (currentPlaylist != null) {
                    originalPlaylistId = currentPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test; savePlaylist later rejects a null or
                    // empty name with ERROR_SAVING and an ERROR broadcast.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any work begins, so a cancel that arrived earlier skips the
                    // expansion and returns without publishing anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expanding so that
                                // onStartCommand can cancel it partway through.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypeResId);

                                    // copy the playlist's properties onto the expander
                                    expander.playMode = currentPlaylist.playMode;
                                    // Copies the modes and owner onto the expander so the built
                                    // playlist keeps the original's settings.
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    newPlaylist = expander
                                            .expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before success, so a cancelled expansion is never
                    // published even if build returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one; receivers use getCurrentPlaylist()
                            setCurrentPlaylist(newPlaylist);

                            // Only the new playlist's id travels in the broadcast; the playlist
                            // itself is read from the static field.
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(localIntent);
                        }

                        // Runs on the same worker thread after the broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist == null ? null : originalPlaylistId);
                    }
                } else {
                    // With no current playlist, originalPlaylistId is still null, so the error
                    // broadcast carries no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // saves the current playlist
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {  // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status. For example, with the default maxAge of
     * 86,400,000 ms and a file timestamp two days old, age is about 172,800,000, which exceeds
     * maxAge, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Each load creates a new handler and replaces the field, so a cancel only reaches the
        // handler currently in use.
        loader = new Playlist.PlaylistFileHandler();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING here; onHandleIntent then sets it
                // to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to return
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    if (maxAge > 0) {
                        // A negative age means the timestamp lies in the future, and it is treated
                        // as stale too.
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success it broadcasts PLAYLIST_SAVED
     * with the filename, and on any failure it sends the ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !("".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a handler that wraps the playlist, so onDestroy sees
            // this save while it is running.
            loader = new Playlist.PlaylistFileHandler(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Save broadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    @Override
    public void onDestroy() {
        // The expander is cancelled whatever the status is, but a handler is spared while status
        // is SAVING.
        if (status != PlaylistStatus.SAVING) {   // leave a save in progress alone
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.action = Playlist.PlaylistFileHandler.Action.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call that follows on any thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the instance field, so callers set the final status first, and
        // every call here does so.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (originalPlaylistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        sendBroadcast(localIntent);
    }

}
