/*
 * Keeps an in-memory map from remote audio URIs to local cache entries and runs it as both a
 * started and a bound Android service. Start commands are routed by action to save, load, download
 * or delete. Each of these hands the work to a separate saver, loader or downloader service, or to
 * a delete task. Results come back as broadcasts caught by three inner receivers registered in
 * onCreate; they update the shared map and the saving and loading name fields, then rebroadcast
 * under AudioCache action names. A load requested while another cache is loaded waits in
 * queuedLoadName until the current cache has been saved, cancelled or failed to save.
 */
package com.bravemex.ghostsoundringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the cache handle by delegating to cacheMap, guarding each call because cacheMap
 * becomes null in onDestroy.
 */
public class AudioCacheService extends Service implements  CacheConnectionHandle {

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * savingName and loadingName hold the file of the save or load in progress, or empty when
     * idle; the receivers drop any result whose filename differs. They stay null until onCreate
     * sets them to empty. loadedName is the file the current map came from, and queuedLoadName a
     * load waiting for a save to finish.
     */
    private String savingName, loadingName, loadedName = "", queuedLoadName = "";
    private boolean saving;
    private boolean loading;
    private final Handler handler = new Handler();
    /**
     * Single optional client listener; when null, status changes go out only as broadcasts.
     */
    private CacheConnectionHandle.CacheListener listener;
    /**
     * Replaced wholesale when the loader delivers a map, and set to null in onDestroy, which is
     * why every delegating method checks for null.
     */
    private CacheConnectionHandle cacheMap =  new AudioCacheMap();

    public AudioCacheService() {
    }

    /**
     * Handles loader results; each branch returns early when the filename is missing or is not
     * loadingName, so a result from an earlier, superseded load is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                // Recorded before the map is swapped, so requestCache treats this file as current
                // and onDestroy saves back to it.
                loadedName = filename;
                // The parcelled map from the loader replaces the current one entirely, so the
                // relay listener set in onCreate has to be attached again below.
                cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.bravemex.ghostsoundringtones.extra.AUDIO_CACHE");
                // A queued request for this same file is now satisfied and must not trigger a
                // second load.
                if(filename.equals(queuedLoadName))
                    queuedLoadName = "";

                // Same relay as in onCreate: each status change goes out as a STATUS_CHANGE
                // broadcast and then to the bound listener, if any.
                cacheMap.setListener(new CacheConnectionHandle.CacheListener() {
                    @Override
                    public final void onStatusChange(String from, CacheItem.CacheState status) {
                        broadcastStatusChange(from, status);

                        if (listener != null) {
                            listener.onStatusChange(from, status);
                        }
                    }
                });
                    Intent i = new Intent();
                    i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.FILENAME", filename);

                // The loading state is cleared only after clients are told which file is now
                // loaded.
                sendBroadcast(i);
                    loading = false;
                    loadingName = "";
            } else if ("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                // A cancelled load leaves the previous map and loadedName in place.
                broadcastCancelled(filename);
                loading = false;
                loadingName = "";
            } else if ("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                // Loader errors carry no detail; the generic error broadcast with an empty FILE is
                // sent.
                broadcastError();
                loading = false;
                loadingName = "";
            }

        }

    }

    /**
     * Handles saver results for savingName. All three outcomes clear the saving state and then
     * start any queued load, so a switch requested through requestCache goes ahead even when
     * saving the old cache failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                Intent i = new Intent();
                i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.FILENAME", filename);

                sendBroadcast(i);
                saving = false;
                savingName = "";

                // a load that waited for this save can start now
                if(queuedLoadName != null && queuedLoadName.length() > 0) {
                    // loadCache clears queuedLoadName itself when it starts; this reset also drops
                    // the queued name when loadCache returned early, for example because that file
                    // is already loading.
                    loadCache(queuedLoadName);
                    queuedLoadName = "";
                }
            } else if ("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastCancelled(filename);
                saving = false;
                savingName = "";

                if(queuedLoadName != null && queuedLoadName.length() > 0) {
                    loadCache(queuedLoadName);
                    queuedLoadName = "";
                }
            } else if ("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastError();
                saving = false;
                savingName = "";

                if(queuedLoadName != null && queuedLoadName.length() > 0) {
                    loadCache(queuedLoadName);
                    queuedLoadName = "";
                }
            }

        }

    }

    /**
     * Mirrors the downloader's broadcasts onto the map and ignores any URI the map has no item
     * for. DOWNLOADING and DOWNLOADED are rebroadcast with FROM_URI and TO_PATH under AudioCache
     * actions; CANCELLED only sets the item status, and ERROR sets the status and sends an error
     * broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromPath;
            // This test stands outside the else-if chain below, but since the actions differ, at
            // most one branch runs per broadcast.
            if ("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    String path = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH");
                    cacheMap.setItemStatus(fromPath, CacheItem.CacheState.DOWNLOADING);

                    Intent i = new Intent();
                    i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH", path);

                    sendBroadcast(i);
                }

            }
            if ("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
                if (fromPath == null || fromPath.length() <= 0 || !cacheMap.hasItem(fromPath)) {
                    return;
                }
                String path = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH");
                // The cached flag is set before the status, so by the time DOWNLOADED is reported,
                // a later downloadItem without overwrite can reuse the file.
                cacheMap.setItemFlag(fromPath, true);
                cacheMap.setItemStatus(fromPath, CacheItem.CacheState.DOWNLOADED);

                // The AUTOPLAY value on the downloader's broadcast is passed on unchanged and
                // defaults to false when absent.
                boolean autoPlay = intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false);

                Intent i = new Intent();
                i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH", path);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", autoPlay);

                sendBroadcast(i);
            }
            else if ("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
                if (fromPath == null || fromPath.length() <= 0 || !cacheMap.hasItem(fromPath)) {
                    return;
                }
                // No AudioCache broadcast of its own is sent for a cancelled download.
                cacheMap.setItemStatus(fromPath, CacheItem.CacheState.CANCELLED);
            }
            else if ("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
                if (fromPath == null || fromPath.length() <= 0 || !cacheMap.hasItem(fromPath)) {
                    return;
                }
                cacheMap.setItemStatus(fromPath, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE");

                // A non-empty downloader message goes out with the failed URI in the FILE extra;
                // without one, the generic error with an empty FILE is sent.
                if (message != null && message.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE", message);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.FILE", fromPath);
                    sendBroadcast(i);
                } else {
                    broadcastError();
                }
            }
        }

    }

/**
 * Starts the saver service with the whole map parcelled into the intent. Does nothing for an empty
 * name, a null map, or a file whose save is already running. Starting a save to another file while
 * one runs replaces savingName, so the saver receiver then ignores the earlier file's result.
 */
private void saveCache(String filename){

    if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingName))
        return;

    final Intent saverService = new Intent(this, AudioCacheSaver.class);
    saverService.putExtra("com.bravemex.ghostsoundringtones.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
    saverService.putExtra("com.bravemex.ghostsoundringtones.extra.FILENAME", filename);

    // savingName must be set here, or the saver receiver would discard the SAVED, CANCELLED or
    // ERROR reply for this file.
    saving = true;
    savingName = filename;
    startService(saverService);
}




/**
 * Unregisters the three receivers, saves the map back to the file it was loaded from, then
 * detaches the listener and drops the map. The saver receiver is already unregistered, so the
 * outcome of this last save is not received here. Nothing is saved when no cache was ever loaded,
 * because loadedName defaults to empty and saveCache rejects an empty name.
 */
@Override
public void onDestroy() {
    if (downloaderReceiver != null) {
        unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }

    if(saverReceiver != null) {
        unregisterReceiver(saverReceiver);
        saverReceiver = null;
        saving = false;
        // Clearing savingName first keeps the duplicate check in saveCache from skipping the final
        // save below.
        savingName = "";
    }

    if(loaderReceiver != null) {
        unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loading = false;
        loadingName = "";
    }
    saveCache(loadedName);

    if(cacheMap != null)
    cacheMap.setListener(null);

    // From here on, every delegating method falls back to its empty default.
    cacheMap = null;
}

    /**
     * Dispatches on the intent's action. START and SET_ITEM change nothing, and SAVE_CACHE and
     * LOAD_CACHE fall back to the default cache file when FILENAME is missing or empty.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.START")){
            // nothing to do, the service only has to be running
        }
        else if(action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.SAVE_CACHE")){

            String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");

            if(filename == null || filename.length() == 0)
                filename = "com.bravemex.ghostsoundringtones_cache.dat";

            saveCache(filename);

        }
        else if(action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = "com.bravemex.ghostsoundringtones_cache.dat";

            // Calls loadCache directly rather than requestCache, so the currently loaded map is
            // not saved first.
            loadCache(filename);

        }
        else if(action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false);

            // OVERWRITE defaults to false, in which case an existing cached file is reused.
            downloadItem(fromPath, overwrite, autoPlay);
        }
        else if (action.equals("com.bravemex.ghostsoundringtones.AudioCache.action.DELETE")) {

            String fromPath = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI");
            deleteItem(fromPath);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Ensures a map exists, attaches the relay listener and registers the three receivers, each
     * only while its field is still null. Receivers live as long as the service, so replies
     * arriving at any time before onDestroy are handled.
     */
    @Override
    public void onCreate() {

        // The field initializer already creates a map, so this only replaces one that is null or
        // the shared EMPTY instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();

        cacheMap.setListener(new CacheConnectionHandle.CacheListener() {
            @Override
            public final void onStatusChange(String from, CacheItem.CacheState status) {
                broadcastStatusChange(from, status);

                if (listener != null) {
                    listener.onStatusChange(from, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravemex.ghostsoundringtones.FileDownloader.broadcast.ERROR");
            // A filter matches only intents whose categories it lists; broadcasts sent from this
            // class add CATEGORY_DEFAULT, so each filter adds it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null){
                registerLocalReceiver(saverReceiver, filter);
                // The name fields start as empty rather than null, which the equals checks in
                // saveCache and loadCache compare against.
                saving = false;
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * On TIRAMISU and later, receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to them; earlier versions take no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder constructed with this service, through which clients
        // reach the CacheConnectionHandle methods below.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public final CacheItem getItem(String from) {
        // Getters return an empty item, NONE, an empty string or false once the map is null.
        return cacheMap != null ? cacheMap.getItem(from) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheConnectionHandle.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(String from, int progress) {

        // Setters do nothing once the map is null.
        if (cacheMap != null)
        cacheMap.setItemProgress(from,progress);
    }

    @Override
    public final void setItemStatusAt(String from, int at, CacheItem.CacheState status) {
        if (cacheMap != null)
        cacheMap.setItemStatusAt(from, at, status);
    }

    @Override
    public final void setItemStatus(String from, CacheItem.CacheState status) {
        if (cacheMap != null)
        cacheMap.setItemStatus(from, status);
    }

    @Override
    public final void setItemPath(String from, String path)
    {
        if(cacheMap != null)
        cacheMap.setItemPath(from, path);
    }

    @Override
    public final void setItemFlag(String from, boolean cached)
    {
        if(cacheMap != null)
        cacheMap.setItemFlag(from, cached);
    }

    @Override
    public final boolean hasItem(String from) {
        return cacheMap != null && cacheMap.hasItem(from);
    }

    @Override
    public final boolean isCached(String from) {
        return cacheMap != null && cacheMap.isCached(from);
    }

    @Override
    public final CacheItem.CacheState getStatus(String from) {
        return cacheMap != null ? cacheMap.getStatus(from) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String from) {
        return cacheMap != null ? cacheMap.getPath(from) : "";
    }

    @Override
    public final String getItemName(String from) {
        return cacheMap != null ? cacheMap.getItemName(from) : "";
    }

    @Override
    public final String generatePath(String from) {
        return cacheMap != null ? cacheMap.generatePath(from) : "";
    }

    /**
     * Returns false for a null map, an empty URI or storage that is not writable. Returns true
     * once the cached file has been reused or the downloader has been started; success of the
     * download itself arrives later through FileDownloaderReceiver.
     */
    public final boolean downloadItem(String fromPath, boolean overwrite, boolean autoPlay) {

        if (cacheMap == null || fromPath == null || fromPath.length() <= 0)
            return false;

        // an existing cached file is reused unless overwriting was asked for
        if (!overwrite && cacheMap.isCached(fromPath)) {
            String path = cacheMap.getPath(fromPath);
            // The cached flag alone is not enough: if the file is gone from disk, the code falls
            // through and downloads it again.
            if (new File(path).exists()) {
                // ALREADY_IN_CACHE carries the same URI, path and autoplay extras as a DOWNLOADED
                // broadcast would.
                cacheMap.setItemStatus(fromPath, CacheItem.CacheState.READY);

                Intent i = new Intent();
                i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH", path);
                i.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", autoPlay);

                sendBroadcast(i);
                return true;
            }
        }

        if (!CacheSettings.isStorageWritable())
            return false;

        // QUEUED lets cancelDownload send a cancel request before the downloader has reported
        // DOWNLOADING.
        cacheMap.setItemStatus(fromPath, CacheItem.CacheState.QUEUED);
        // Creates the cache directory and any missing parents; an existing directory is left as it
        // is.
        new File(cacheMap.getCacheDirectory()).mkdirs();
        String path = cacheMap.generatePath(fromPath);
        // The generated path is stored on the item and read back below, so TO_PATH equals what
        // getPath returns later for this URI.
        cacheMap.setItemPath(fromPath, path);

        Intent downloaderService = new Intent(this, FileDownloader.class);
        downloaderService.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
        downloaderService.putExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH", cacheMap.getPath(fromPath));
        downloaderService.putExtra("com.bravemex.ghostsoundringtones.extra.ACCEPT_HEADER", "audio/*");
        downloaderService.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", autoPlay);
        // The downloader always receives false here; the caller's overwrite flag only decides
        // whether the cached copy is skipped above.
        downloaderService.putExtra("com.bravemex.ghostsoundringtones.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloaderService.putStringArrayListExtra("com.bravemex.ghostsoundringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloaderService);
        return true;
    }

    /**
     * Starts the loader service unless the name is empty, the map is null or that file is already
     * loading. The current map stays in use until the LOADED broadcast delivers its replacement.
     * Starting a different file while a load runs replaces loadingName, so the earlier load's
     * result is then ignored.
     */
    final void loadCache(String filename) {

        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(loadingName))
            return;

        final Intent loaderService = new Intent(this, AudioCacheLoader.class);
        loaderService.putExtra("com.bravemex.ghostsoundringtones.extra.FILENAME", filename);

        loading = true;
        loadingName = filename;
        startService(loaderService);

        if(filename.equals(queuedLoadName))
        queuedLoadName = "";

    }

    // saves the currently loaded cache first, the new one is loaded once that is done
    public final void requestCache(final String filename){
        // Three cases follow: nothing loaded yet loads at once; a different file is queued while
        // the current one is saved; the same file just clears the queue. Example: loadedName
        // "a.dat" and a request for "b.dat" set queuedLoadName to "b.dat" and save "a.dat", and
        // when SAVED arrives, the saver receiver calls loadCache("b.dat").
        if(filename.length() <= 0)
            return;

        if(loadedName == null || loadedName.length() == 0)
            loadCache(filename);
        else if(!filename.equals(loadedName)) {
            queuedLoadName = filename;
            saveCache(loadedName);
        }
        else
            queuedLoadName = "";
    }

    /**
     * Only sends a request; the item's status changes when the downloader replies with CANCELLED,
     * which FileDownloaderReceiver records.
     */
    public final void cancelDownload(String fromPath) {

        if(cacheMap == null || fromPath == null || fromPath.length() <= 0)
            return;

        CacheItem.CacheState status = cacheMap.getStatus(fromPath);

        // A QUEUED or DOWNLOADING item gets a cancel request; any other state is left alone.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // The explicit component routes the CANCEL action to the same downloader service that
            // downloadItem started.
            Intent i = new Intent("com.bravemex.ghostsoundringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
            this.startService(i);
        }
    }

    /**
     * Returns false without any change when the map is null, the URI is empty, storage is not
     * writable or the item is not cached. Otherwise it returns true before an asynchronous delete
     * has finished; that outcome arrives later as a DELETED or ERROR broadcast from the task's
     * callback.
     */
    public final boolean deleteItem(final String fromPath) {

        if (cacheMap == null || fromPath == null || fromPath.length() <= 0 || !CacheSettings.isStorageWritable() || !cacheMap.isCached(fromPath))
            return false;

        final String filepath = cacheMap.getPath(fromPath);

        if (filepath != null && filepath.length() > 0) {
            File deleteFile = new File(filepath);
            // When the file still exists, deletion runs in a task and the map is updated from its
            // callback.
            if (deleteFile.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        // A deleted item stays in the map, with its cached flag cleared and its
                        // status set to READY.
                        if (result) {
                            cacheMap.setItemFlag(fromPath, false);
                            cacheMap.setItemStatus(fromPath, CacheItem.CacheState.READY);

                            Intent i = new Intent();
                            i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DELETED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", fromPath);
                            i.putExtra("com.bravemex.ghostsoundringtones.extra.TO_PATH", filepath);
                            sendBroadcast(i);
                        } else {
                            // The message names the on-disk path, while FILE carries the URI,
                            // matching the layout of the downloader error broadcast.
                            String message = getString(R.string.unable_to_delete_file, filepath);

                            Intent i = new Intent();
                            i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.bravemex.ghostsoundringtones.extra.FILE", fromPath);
                            sendBroadcast(i);
                        }
                    }
                });
                deleteTask.execute(filepath);
            } else {
                // A file already missing from disk just clears the flag and status at once, with
                // no broadcast.
                cacheMap.setItemFlag(fromPath, false);
                cacheMap.setItemStatus(fromPath, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The status is sent as the enum's name, so a receiver can turn it back into a CacheState with
     * valueOf.
     */
    final void broadcastStatusChange(String fromPath, CacheItem.CacheState status) {
        Intent i = new Intent();
        i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bravemex.ghostsoundringtones.extra.STATUS", status.name());
        i.putExtra("com.bravemex.ghostsoundringtones.extra.FILE", fromPath);

        sendBroadcast(i);
    }

    /**
     * An empty FILE marks an error tied to no single item; used for loader and saver errors and
     * for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bravemex.ghostsoundringtones.extra.FILE", "");

        sendBroadcast(i);
    }

    /**
     * Shared by loader and saver cancellations, so FILENAME may name either a cache being loaded
     * or one being saved.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bravemex.ghostsoundringtones.extra.FILENAME", filename);

        sendBroadcast(i);
    }
}
