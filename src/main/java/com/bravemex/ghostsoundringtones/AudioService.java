package com.bravemex.ghostsoundringtones;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind to it, hand it their playlist and start it with
 * the play, pause, stop, next and previous actions; it tells them what it does by broadcasts.
 * A remote file that AudioCacheService holds is played from its downloaded file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.bravemex.ghostsoundringtones.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.bravemex.ghostsoundringtones.audio.action.PAUSE";
    static final String ACTION_STOP = "com.bravemex.ghostsoundringtones.audio.action.STOP";
    static final String ACTION_NEXT = "com.bravemex.ghostsoundringtones.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.bravemex.ghostsoundringtones.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.bravemex.ghostsoundringtones.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.bravemex.ghostsoundringtones.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.bravemex.ghostsoundringtones.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.bravemex.ghostsoundringtones.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.bravemex.ghostsoundringtones.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE";

    private static final long POSITION_UPDATE_MILLISECONDS = 1000L;

    /** Start offset in ms of the next track played; used once. */
    public int startPosition;

    private final LocalServiceBinder<AudioService> binder = new LocalServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded in the player; null when stopped. */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private boolean autoPlay;
    /** The current item plays from its URL: a live stream, or a remote file the cache does not hold. */
    private boolean streaming;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Tells the screens the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_UPDATE_MILLISECONDS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // The START action only binds; it has nothing to do here.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps this very instance and writes its current index and player state as it
     * plays. With auto-play on, a hand-over while stopped starts the list's current track.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoPlay && p != null && p.getCurrentItem() != null && state == PlayerState.Stopped) {
            playCurrent();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /** The position in ms, -1 when no track is loaded. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, -1 when it is not known (yet). */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Played from its URL: a live stream, or a remote file that is not in the cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** The cache's file of a remote, non-live item, when the cache holds it and it exists; else null. */
    private String cachedFile(AudioItem item) {
        if (cacheService == null || !item.isRemote() || item.type.isLiveStream() || !cacheService.isCached(item.uri)) {
            return null;
        }
        String path = cacheService.getPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the item at index (the first with a bad index), or resumes it when it is paused there. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != PlayerState.Stopped && playlist.isCurrentIndex(index)
                && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Plays the playlist's current item; with none (past the last track) the player stops. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        boolean changed = !item.isSameAs(currentItem);
        currentItem = item;
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        if (changed) {
            Intent track = broadcast(BROADCAST_TRACK_CHANGED);
            track.putExtra(EXTRA_CURRENT_ITEM, item);
            sendBroadcast(track);
        }
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String file = cachedFile(item);
        streaming = item.isRemote() && file == null;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                player.prepare();
                onPrepared(player);
            } else {
                player.setDataSource(file != null ? file : item.uri);
                player.prepareAsync();
            }
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist moves on by its repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceType.COMPLETION);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String message = getString(R.string.player_error, getNowPlayingText());
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records the state on the playlist and tells the screens, with the current item. */
    private void setState(PlayerState s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        handler.removeCallbacks(positionUpdater);
        if (s == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
