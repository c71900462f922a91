/*
 * Runs a playlist screen that lists audio tracks, plays them through a bound AudioService, shows
 * each track's download state from a bound AudioCacheService, and can set a track as ringtone,
 * notification or alarm sound. onCreate builds the Playlist from resource arrays or asks the
 * playlist manager to load it; onStart binds both services and registers four receivers; onStop
 * saves an expandable playlist and releases everything onStart took. The activity's playlist and
 * the service's playlist are kept aligned by id through hasSameId checks in the service
 * connection, the playlist-manager receiver and syncPlaylistFromService. Shuffle and repeat modes
 * are stored in shared preferences by enum name and read back on each use. Setting a sound runs a
 * permission chain, write settings first and then storage, with pendingPermissionType and
 * pendingTrackPosition carrying the request across callbacks.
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

/**
 * The activity is the adapter's click listener, the adapter's context-menu listener and the click
 * listener for every player control. Every track action therefore arrives through onTrackClick,
 * onCreateTrackMenu, onContextItemSelected or onClick.
 */
@SuppressWarnings("deprecation")
public class Audio165464 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 select cache and playback actions in onContextItemSelected. As in every
     * group, the menu item id carries the track index.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    /**
     * onActivityResult matches this code when the user returns from the system write-settings
     * screen opened by requestWriteSettingsPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing
     * it starts the lookup. DIALOG_TRACK_INFO then shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean initialized = true;
    /**
     * One instance is shared by every activity instance. isParentReachable asks it, under the
     * "material" key, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch color, which is applied as the controls bar background in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text given to setTrackTitle. It is saved across recreation. It is compared
     * with R.string.no_track to decide whether a stop or a new text clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * set after onStop unbinds. Each use here checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called, not when the connection arrives. It marks a bind that
     * onStop must undo with unbindService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the most recent cache scan. A new task replaces it on each cache connection and on
     * each LOADED broadcast, and onStop cancels only the task held here.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold what the info dialog shows. showTrackInfo or the metadata listeners set
     * them; onSaveInstanceState saves them and onCreate restores them, so a recreated activity can
     * redraw the dialog without another lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being looked up. It is non-null while the progress dialog
     * waits, and it is saved as a parcelable so that a restored progress dialog starts the lookup
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the running lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewTrackInfoUrl: a live stream whose uri equals this value skips the stream lookup
     * and shows empty info at once. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastTrackInfoUrl;
    /**
     * True when the track arrays need expanding by the playlist manager. In that case the playlist
     * is loaded from and saved to its JSON file, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag.
     */
    private boolean pendingPlaybackSync;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshing remembers a progress request made before the options menu existed, and
     * onCreateOptionsMenu replays it once refreshMenuItem is found. refreshActionNeeded decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean refreshActionNeeded;
    /**
     * True from the posted showTrackInfo runnable until the info dialog is dismissed. It is saved
     * so that a recreated activity loads the playlist without its age limit and can show the
     * dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Holds the activity's playlist. When the service already plays a playlist with the same id,
     * this field is set to the service's instance, so both then share one object.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheLoader;
    /**
     * Cached control views, looked up lazily by their setters. onStop clears trackTitleView and
     * seekBar so that both are found again in the next layout pass.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme id has not been read yet. onCreate fills it from AppSettings, and the
     * share fallback passes it to getAppName.
     */
    int themeId = -1;
    /**
     * -1 in both fields means no set-as request is pending. A pending type holds one of
     * GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM, and the position holds the track index.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the control icons. applyThemeColors replaces both, and the shuffle and repeat
     * indicators use the inactive tint while their mode is off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call that still needs an unbindService; onStop makes that call and then clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flips on each blink tick. The time view takes the visibility this flag had before the flip.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation seen in onCreate.
     */
    private int displayRotation = -1;
    /**
     * On connection, adopts the service's playlist when it is non-empty and has the same id, so
     * the list shows the service's order and state. Otherwise this playlist is handed to the
     * service. In both cases autoplay is turned off and startPosition is reset, so connecting
     * alone never starts playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused makes the time text blink at once, matching what a
            // Paused broadcast does.
            if(audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinkController != null) {
                    blinkController.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as none, and the service then takes
                // this one.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different id means the service plays another screen's playlist, which is
                    // left as it is.
                    if(playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter switches to the service's instance, so rows reflect its
                        // current index and order.
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if(pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if(pendingPlaybackSync) {
                    playItem(0);
                    pendingPlaybackSync = false;
                }
            }
            // The indicators show the stored modes, because getShuffleMode and getRepeatMode read
            // preferences before they look at the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection, asks the cache service for this screen's cache file, starts a scan of every
     * track's cache state, and gives the adapter the service so that rows can show download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceReference.get();
            cacheService.requestCache("Audio165464_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio165464.this;
            cacheStateTask.execute();
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if(pa != null) {
                pa.setCache(cacheService);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // The adapter drops the service so that rows stop reading from a disconnected cache.
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if(pa != null) {
                pa.setCache(null);
            }
            cacheLoader = null;
        }
    };
    // Toggles the current time text while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time text, then reposts itself every
     * second for as long as the service reports playing. Once playback stops the chain ends, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            AudioService a;
            int p;

            a = audioService;
            if(a != null) {
                if(seekBar != null) {
                    p = a.getPosition();
                    // A position of -1 means the service has none, and the time text shows 0:00.
                    if(p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if(a.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share or status text as "title (artist, album, year)", leaving out empty parts
     * and the brackets when all three are empty. For example, title "Wind", album "Night", year
     * "1999" and no artist give "Wind (Night, 1999)". The result goes through
     * R.string.listening_to; an empty inner text gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
        String npText;
        String title, artist, album, year;
        boolean hasArtist, hasAlbum, hasYear;

        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Parts are joined in the order artist, album, year, with ", " between them; for
                // example, artist "Ann" and year "2001" give "(Ann, 2001)".
                if(hasArtist || hasAlbum || hasYear) {
                    npText = title + " (";
                    if(hasArtist) {
                        npText = npText + artist;
                        if(hasAlbum) {
                            npText = npText + ", " + album;
                        }
                        if(hasYear) {
                            npText = npText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        npText = npText + album;
                        if(hasYear) {
                            npText = npText + ", " + year;
                        }
                    } else if(hasYear) {
                        npText = npText + year;
                    }
                    npText = npText + ")";
                } else {
                    npText = title;
                }
                // The item's uri is added after a space only when isRemote says it may be
                // shown.
                if(item.isRemote()) {
                    if(npText.length() > 0) {
                        npText = npText + " ";
                    }
                    npText = npText + item.uri;
                }
            } else {
                // With no title, the uri is the whole text. This path does not check isRemote.
                title = item.uri;
                if(title != null && title.length() > 0) {
                    npText = item.uri;
                } else {
                    npText = "";
                }
            }
        } else {
            npText = "";
        }
        return npText.length() > 0 ? getString(R.string.listening_to, npText) : "";
    }

    /**
     * Second stage of the set-as chain, reached once writing system settings is allowed. It checks
     * storage write permission and either runs setTrackAs now or requests the permission, using
     * the group value as the request code so that onRequestPermissionsResult can map the answer
     * back to a sound type.
     */
    private void setAsWithPermission(int type, int position) {
        // Stored before any branch, so that the rationale dialog listener and the permission
        // callback can both read them later.
        pendingPermissionType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits for the user's OK in a
            // confirm dialog. Cancel, Back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio165464.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Example: type 2 (GROUP_NOTIFICATION) with position 5 sets track 5 as the
            // notification sound. Any other type sets nothing and only clears the pending state.
            switch (type) {
                case GROUP_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * maxAgeMillis is the saved playlist's maximum age: DEFAULT_MAX_AGE_MILLISECS (24 hours), or
     * 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i;

        // The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. PLAYLIST_NOT_LOADED leads to a fresh expansion.
        i = new Intent("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.LOAD", null, this,
                Audio165464_PlaylistManager.class);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165464_playlist.json");
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Clears the task and pending item at once. It then fills the dialog fields and shows the
     * dialog in a runnable posted to the handler, so the UI work runs on the handler's thread
     * whichever thread calls this.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            final AudioItem finalItem = item;
            final TrackInfo finalStatus = info;
            handler.post(new Runnable() {
                public void run() {
                    String shoutcast, nl;
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    nl = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by identity, so only null or that exact
                    // instance counts as having no stream info.
                    if(finalStatus == null || finalStatus == TrackInfo.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream's current song title goes two line breaks below the item title;
                        // an empty song title leaves the item title alone.
                        if(finalStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + nl + nl + finalStatus.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online. Each
                        // following line ends with the line separator, except the last one, which
                        // holds the bitrate.
                        shoutcast = (finalStatus.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                                finalStatus.currentListeners, finalStatus.uniqueListeners) + nl;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners,
                                finalStatus.peakListeners) + nl;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners,
                                finalStatus.maxListeners) + nl;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate,
                                finalStatus.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are reset so that values from an earlier lookup do
                    // not show. onPrepareDialog then hides their empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it, and
     * shows the toast when one is given. The service's playlist is shuffled only when there is no
     * activity playlist or its order differs from the activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        AudioService a;
        Playlist pl, p;

        pl = this.playlist;
        if(pl != null) {
            pl.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list at once. Switching back to SEQUENTIAL only sets
            // the mode here.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }
        a = audioService;
        p = a != null ? a.getPlaylist() : null;
        if(p != null) {
            p.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                pl = this.playlist;
                if(pl != null ? !p.hasSameOrder(pl) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persisted by enum name, because getShuffleMode reads it back with valueOf. Renaming a
        // ShuffleMode constant breaks stored values.
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously. The finally block makes the commit run even if
                // putString throws.
                try {
                    editor.putString("PLAYLIST_MODE", mode.name());
                } finally {
                    editor.commit();
                }
            }
        }
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode call rather than through a
     * field on its playlist. The mode is stored under REPEAT_MODE, using the same name rule as
     * shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        AudioService a;

        a = audioService;
        if(a != null) {
            a.setRepeatMode(mode);
        }
        Playlist pl = playlist;
        if(pl != null) {
            pl.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                try {
                    editor.putString("REPEAT_MODE", mode.name());
                } finally {
                    editor.commit();
                }
            }
        }
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, and both of these end tinted with the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null url is never new, so a live stream without a uri shows empty info instead of starting
     * a lookup.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastTrackInfoUrl);
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by the which
     * argument. The cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert;

        alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so a service playing another screen's list leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        ImageButton ctl;
        boolean currentPlaylistPlaying;

        currentPlaylistPlaying = playing && isPlayingCurrentPlaylist();
        ctl = playButton;
        if(ctl == null) {
            ctl = (ImageButton) findViewById(R.id.play);
            playButton = ctl;
        }
        if(ctl != null) {
            if(currentPlaylistPlaying) {
                ctl.setVisibility(View.GONE);
            } else {
                ctl.setVisibility(View.VISIBLE);
            }
        }
        ctl = pauseButton;
        if(ctl == null) {
            ctl = (ImageButton) findViewById(R.id.pause);
            pauseButton = ctl;
        }
        if(ctl != null) {
            if(currentPlaylistPlaying) {
                ctl.setVisibility(View.VISIBLE);
            } else {
                ctl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First stage of the set-as chain, used when writing system settings is not yet allowed. After
     * the user confirms, it opens the system screen for this package; onActivityResult then checks
     * canWriteSettings and, if values are still pending, continues with setAsWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i;

                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.bravemex.ghostsoundringtones"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Null or empty messages show nothing. The shared Toast is created on first use with empty
     * text and then given each message.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before a newly loaded playlist pl reaches the service, carries the service's current track
     * into pl, but only when the service's playlist is a different object with the same id. The
     * service's own index is used unless it is -1 or points at another item than the one playing;
     * in that case the playing item is found in pl by item, then by uri. Example: the service
     * plays uri x, which its list holds at index 3, and pl holds x at index 7, so pl's current
     * index becomes 7.
     */
    private void syncPlaylistFromService(Playlist pl) {
        AudioService a;
        Playlist p;
        AudioItem ci;
        int ti;

        if(audioService != null && pl != null) {
            a = audioService;
            p = a.getPlaylist();
            if(p != null) {
                if(!p.equals(playlist)) {
                    // A different id means the service is busy with another playlist. The method
                    // returns at once, so the service keeps that list and pl gets no state.
                    if(!p.hasSameId(pl)) {
                        return;
                    }
                    ti = p.getCurrentIndex();
                    if(ti == -1 || !AudioItem.areSame(p.getItem(ti), a.getCurrentItem())) {
                        ci = a.getCurrentItem();
                        if(ci != null) {
                            ti = pl.indexOf(ci);
                            if(ti == -1) {
                                ti = pl.indexOfUri(ci.uri);
                            }
                        } else {
                            ti = -1;
                        }
                    }
                    // An index of -1 or one outside pl leaves pl's current index unchanged.
                    if(pl.isValidIndex(ti)) {
                        pl.setCurrentIndex(ti);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is the same object as this one.
                pl.playerState = a.getState();
            }
            // Reached when the service has no playlist, shares this one, or has one with the same
            // id; in each case the service takes pl.
            a.setPlaylist(pl);
            a.startPosition = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A swatchTextColor of -1 means no toolbar color is known. The active tint then depends on
     * whether the toolbar theme is dark, or keeps its earlier value when the theme does not
     * resolve. The inactive tint is a dimmed form of the active one for the same theme, or equal
     * to it when no theme resolves.
     */
    private void applyThemeColors(int swatchTextColor) {
        ImageView iv;
        boolean dark;
        int themeResId;

        if(swatchTextColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                dark = ThemeUtils.isDarkTheme(this, themeResId);
                activeIconColor = ThemeUtils.getTintColor(dark);
            }
        } else {
            activeIconColor = swatchTextColor;
        }
        inactiveIconColor = activeIconColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            dark = ThemeUtils.isDarkTheme(this, themeResId);
            inactiveIconColor = ThemeUtils.getDimmedTintColor(dark, activeIconColor);
        }
        iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(activeIconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and for ringtones that the device has a phone
     * radio; each failure shows its own long toast. On success the item, the playlist's asset
     * folder and the RingtoneManager type go to SetRingtoneService, which reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int type) {
        String status;
        AudioItem item;
        Intent intent;

        status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status)) {
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device whose phone type is NONE cannot take a ringtone here, but
                        // notification and alarm sounds still go through.
                        if(! isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        TextView tv;

        tv = currentTimeView;
        if(tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
            currentTimeView = tv;
        }
        if(tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Makes position current in the activity's playlist, hands that playlist to the service and
     * sends the play action with TRACK_INDEX. Nothing happens when the adapter has no item at
     * position or when the service is not connected yet.
     */
    private void playItem(int position) {
        Intent intent;
        PlaylistAdapter pa;
        RecyclerView list;
        AudioItem item;

        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        list = recyclerView;
        pa = (PlaylistAdapter) list.getAdapter();
        item = pa != null ? pa.getItem(position) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi look it up again and take
                // the title from the service.
                trackTitleView = null;
                // When not yet bound, binding with the same play intent lets onServiceConnected
                // redraw the UI. Otherwise the UI is redrawn now.
                if(!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String n;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                n = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                n = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                n = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return n;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track arrays and save the result
     * to the JSON file. The id and modes travel on a playlist passed through the static
     * setCurrentPlaylist, and the result comes back in a PLAYLIST_EXPANDED broadcast. The refresh
     * action shows progress until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i;
        Playlist.PlaylistExpander px;

        i = new Intent("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio165464_PlaylistManager.class);
        px = new Playlist.PlaylistExpander(this);

        // Matches the id used in onCreate, so hasSameId treats the built, loaded and expanded
        // playlists as one list.
        px.id = "Audio165464/playlist_637815_643741_165464";
        px.playMode = Playlist.PlayMode.AUTOMATIC;
        px.shuffleMode = getShuffleMode();
        px.repeatMode = getRepeatMode();
        px.ownerClassName = getClass().getName();
        Playlist p = px.build();

        Audio165464_PlaylistManager.setCurrentPlaylist(p);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio165464_track_files);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio165464_track_titles);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio165464_track_descriptions);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio165464_track_types);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165464_playlist.json");
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    /**
     * statusText is set before the view is touched, so the text survives recreation even when the
     * title view is missing.
     */
    private void setTrackTitle(String s) {
        TextView titleView;

        statusText = s;
        titleView = trackTitleView;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if(titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Runs off the UI thread over the activity's playlist and the bound cache. It clears the
     * cached flag of entries whose file is gone, queues QUEUED entries when auto-queue is on,
     * stops entries still marked playing or streaming that the service no longer plays, and marks
     * the service's current item STREAMING, PLAYING or PAUSED. It returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the caller before execute. The task reads the activity's fields directly rather
         * than copies of them.
         */
        Audio165464 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean fileCheckEnabled, shouldQueue, fileExists, playingThisPlaylist,
                    scanPlaylist, itemIsCurrent;
            Playlist pl;
            AudioCacheService cache;
            AudioService audio;
            int itemCount, i;
            AudioItem currentItem, item;
            String fromUri;
            CacheItem cacheItem;
            CacheItem.CacheState itemState;

            scanPlaylist = false;
            pl = activity.playlist;
            cache = activity.cacheService;
            // With no playlist or no connected cache, nothing is scanned and the result is false.
            if(pl != null && cache != null) {
                // Both settings are read once per scan, so changing them takes effect on the next
                // scan.
                fileCheckEnabled = CacheSettings.isFileCheckEnabled();
                shouldQueue = CacheSettings.isAutoQueueEnabled();
                audio = activity.audioService;
                if(audio != null) {
                    // Items count as current only when the service plays a playlist matching this
                    // one. Otherwise currentItem is a placeholder, and itemIsCurrent is always
                    // checked together with playingThisPlaylist.
                    playingThisPlaylist = pl.hasSameId(activity.audioService.getPlaylist());
                    if(playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    itemCount = pl.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // scan at the next item.
                    for(i = 0; i < itemCount; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        item = pl.getItem(i);
                        if(item != null) {
                            fromUri = item.uri;

                            // Expire the item
                            itemIsCurrent = item.isSameAs(currentItem);
                            // Only uris already known to the cache are checked or queued here.
                            // Unknown ones can still be marked by the playing-state step below.
                            if(cache.hasItem(fromUri)) {
                                cacheItem = cache.getItem(fromUri);
                                if(cacheItem.cached) {
                                    fileExists = fileCheckEnabled && fromUri != null && fromUri.length() > 0 &&
                                            new File(cache.getPath(fromUri)).exists();
                                    if (!fileExists) {
                                        cache.setItemFlag(fromUri, false);
                                        scanPlaylist = true;
                                    }
                                }

                                // Queue the item
                                itemState = cacheItem.state;
                                // Live streams and items that are not cacheable are never queued.
                                // Both download flags are false, which is the same call the
                                // download-only menu action makes.
                                if (shouldQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            cache.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // An entry left in PLAYING or STREAMING by earlier playback
                                    // becomes STOPPED unless it is the service's current item on
                                    // this playlist.
                                    if (! playingThisPlaylist || !itemIsCurrent) {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        scanPlaylist = true;
                                    }
                                }
                            }

                            // Set playing state
                            if (playingThisPlaylist && itemIsCurrent) {
                                // A current item that is neither playing nor paused keeps the
                                // state the cache step left it in.
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming()) {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        scanPlaylist = true;
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        scanPlaylist = true;
                                    }
                                } else {
                                    if (audio.isPaused()) {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        scanPlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected, only the file check runs, because no item
                    // can be current.
                    itemCount = pl.size();
                    for(i = 0; i < itemCount; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        item = pl.getItem(i);
                        if(item != null) {

                            // Expire the item
                            fromUri = item.uri;
                            if(cache.hasItem(fromUri)) {
                                cacheItem = cache.getItem(fromUri);
                                if(cacheItem.cached) {
                                    fileExists = fileCheckEnabled && fromUri != null && fromUri.length() > 0 &&
                                            new File(cache.getPath(fromUri)).exists();
                                    if (!fileExists) {
                                        cache.setItemFlag(fromUri, false);
                                        scanPlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed into the Object result that the raw AsyncTask hands to onPostExecute.
            return new Boolean(scanPlaylist);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView list;
            Boolean scanPlaylist;
            RecyclerView.Adapter adapter;

            scanPlaylist = (Boolean) result;
            // A cancelled task never redraws, and a false result skips the redraw when nothing
            // changed.
            if(! isCancelled() && scanPlaylist) {
                list = activity.recyclerView;
                if(list != null) {
                    adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Creates the adapter on the first call, or gives the existing adapter the current playlist,
     * then scrolls to the row saved by saveListState under listIndex (0 when none). A pending sync
     * starts track 0 only when the service is stopped, or is paused on another playlist.
     */
    private void refreshList() {
        RecyclerView list, recyclerView;
        PlaylistAdapter pa;
        LinearLayoutManager llm;
        SharedPreferences sp;
        AudioService a;

        list = this.recyclerView;
        if(list != null) {
            recyclerView = list;
            if(recyclerView.getAdapter() == null) {
                // The activity is passed three times: as context, as click listener and as menu
                // listener.
                pa = new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio165464);
                pa.setCache(cacheService);
                recyclerView.setAdapter(pa);
            } else {
                pa = (PlaylistAdapter) recyclerView.getAdapter();
                if(pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }
            sp = getPreferences(MODE_PRIVATE);
            if(sp != null) {
                int i = sp.getInt("listIndex", 0);
                llm = layoutManager;
                if(llm != null) {
                    llm.scrollToPosition(i);
                }
            }
            if(pendingPlaybackSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                a = audioService;
                // && binds tighter than ||. Example: a service paused on this same playlist keeps
                // its track, while a stopped service always restarts at track 0.
                if(a.isStopped() || a.isPaused() && !samePlaylist) {
                    playItem(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Preferences decide first, with OFF as the default when REPEAT_MODE is absent. The playlist,
     * then the service, are consulted only when preferences cannot be opened. valueOf throws for a
     * name that matches no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences sp;
        String t;

        mode = null;
        sp = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        if(sp != null) {
            t = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(t);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode. The stored PLAYLIST_MODE name must still be a ShuffleMode
     * constant, and SEQUENTIAL is the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs;
        String t;

        prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            t = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(t);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. It also stores the playlist's player state and current index. refreshList
     * reads listIndex back to restore the scroll.
     */
    private void saveListState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        RecyclerView.LayoutManager layoutManager;
        int index;

        layoutManager = this.layoutManager;
        if(layoutManager != null) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            index = llm.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist has this playlist's id, whether or not
     * anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService a;

        return (a = audioService) != null && playlist != null && playlist.hasSameId(a.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer
     * there is true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Otherwise the result is false only
     * for PHONE_TYPE_NONE.
     */
    private boolean isTelephonyAvailable() {
        boolean available;
        TelephonyManager tm;

        available = true;
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * Puts a progress spinner in place of the refresh item. If the menu is not built yet, it sets
     * refreshing so that onCreateOptionsMenu calls this again.
     */
    private void showRefreshProgress() {
        MenuItem mi;

        mi = refreshMenuItem;
        if(mi != null) {
            MenuItemCompat.setActionView(mi, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshProgress() {
        MenuItem mi;

        mi = refreshMenuItem;
        if(mi != null) {
            MenuItemCompat.setActionView(mi, (View) null);
        }
        refreshing = false;
    }

    /**
     * Looks the seek bar up again each time and enables it only while the service is on this
     * playlist. With a track loaded, it sets the range to the duration, fills both time labels
     * (0:00 for an unknown value of -1) and starts progressUpdater if playing. The title comes
     * from the service only when no title view is cached, which playItem and onStop arrange by
     * clearing it.
     */
    private void updatePlaybackUi() {
        AudioService a;
        int p, d;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            a = audioService;
            if(a != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(a.hasTrack()) {
                    seekBar.setMax(a.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(a.getNowPlayingText());
                    }
                    p = a.getPosition();
                    if(p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    d = a.getDuration();
                    if(d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(a.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. It reacts only to user drags, seeks only
                // while the service still plays this list, and updates the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        AudioService a;

                        if(fromUser) {
                            a = audioService;
                            if(a != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    a.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service here. With no service or another playlist, the
                // seek bar is only disabled.
                updatePlayPauseButtons(a.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i;

        i = new Intent("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.action.SAVE", null, this,
                Audio165464_PlaylistManager.class);
        i.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME", "Audio165464_playlist.json");
        Audio165464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Negative indexes are ignored, including the -1 from indexOfUri when a downloaded uri is no
     * longer in the list.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if(trackIndex >= 0) {
            playItem(trackIndex);
        }
    }

    /**
     * Each item's group id is its action and its item id is the track index. Track info is offered
     * only when the item exists, and the ringtone entry also requires a phone radio, the same
     * check setTrackAs makes.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);
            if(ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                if(isTelephonyAvailable()) {
                    menu.add(GROUP_RINGTONE, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(GROUP_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that may act as parent, read from a string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes the set-as chain when the user returns from the write-settings screen. With the
     * grant and a pending request it moves on to the storage stage; without the grant the pending
     * request is dropped. The result code is not read, because the grant is taken from
     * canWriteSettings.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if(canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackPosition != -1) {
                        setAsWithPermission(pendingPermissionType, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service this playlist and its current index, or 0 without a playlist, so
     * pressing play resumes at the highlighted row. Prev and next go to the service when it is on
     * this playlist; otherwise they only move the highlighted row in the local playlist and redraw
     * it. Shuffle toggles between two modes, and repeat cycles through three.
     */
    public void onClick(View view) {
        int id;
        AudioService a;

        if(view != null) {
            id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if(id == R.id.pause) {
                if((a = audioService) != null) {
                    String action = a.getPauseAction();
                    Intent i = new Intent(action, null, this,
                            a.getClass());
                    startService(i);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: a stored ONE_TRACK becomes ALL_TRACKS with a toast saying all songs
                // repeat, and ALL_TRACKS wraps back to OFF.
                switch(mode) {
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

    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateTrackMenu. An id of -1 goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if(position != -1) {
            switch(item.getGroupId()) {
                case GROUP_RINGTONE:
                    if(ringtoneMenuEnabled) {
                        // Writing system settings is checked first. The storage permission is then
                        // checked inside setAsWithPermission.
                        if(canWriteSettings()) {
                            setAsWithPermission(GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            setAsWithPermission(GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            setAsWithPermission(GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if(shareMenuEnabled) {
                        Intent intent;
                        AudioItem currentItem;
                        String npText, shareText;

                        if(playlist != null) {
                            currentItem = playlist.getItem(position);
                            if(currentItem != null) {
                                npText = buildNowPlayingText(currentItem);
                                // An empty text, as for an item with neither title nor uri, falls
                                // back to "listening to" plus the app name.
                                if (npText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppSettings.getAppName(this, themeId));
                                } else {
                                    shareText = npText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if(trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            // Showing the progress dialog is what starts the lookup, in
                            // onPrepareDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // With the cache connected the call is direct. Otherwise an intent
                            // starts the cache service, and the AUTOPLAY extra comes back with
                            // DOWNLOADED so that AudioCacheServiceReceiver plays the row.
                            if(cacheService != null) {
                                cacheService.downloadItem(currentItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", currentItem.uri);
                                i.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_ONLY: {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(currentItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", currentItem.uri);
                                i.putExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs a connected cache service; there is no intent fallback as
                    // there is for download and delete.
                    if(playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if(currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_PLAY:
                    playItem(position);
                    break;
                case GROUP_PLAY_NOW:
                    playItem(position);
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing, and they first turn autoplay off.
                    if(audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if(audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case GROUP_RESET_POSITION: {
                    // For the current row the service seeks to 0 and the cached progress is
                    // cleared. For any other row only the cached progress is cleared, which needs
                    // the cache service. The list redraws whenever either of these happened.
                    if(audioService != null && playlist != null) {
                        boolean doNotification;
                        if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            doNotification = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            doNotification = true;
                        } else {
                            doNotification = false;
                        }
                        if(doNotification) {
                            RecyclerView list = recyclerView;
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_DOWNLOAD: {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if(currentItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent i = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", currentItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass answer directly rather than through
                // handled.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, then builds
     * or loads the playlist. If the manager is not loading already, an expandable playlist is
     * loaded from its file, and a non-expandable one is built at once from the resource arrays. If
     * a load is already running, only the refresh flags are set, and the result arrives by
     * broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio165464_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids, so the buttons below can be found by
            // their ids.
            vs.setInflatedId(ViewStub.NO_ID);
            View inflatedView = vs.inflate();
            if(inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ibButton = (ImageButton) findViewById(R.id.prev);
        if(ibButton != null) {
            ibButton.setOnClickListener(this);
        }
        ibButton = (ImageButton) findViewById(R.id.next);
        if(ibButton != null) {
            ibButton.setOnClickListener(this);
        }
        ibButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(ibButton != null) {
            ibButton.setOnClickListener(this);
        }
        ibButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(ibButton != null) {
            ibButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = AppSettings.getThemeId(this);
        }
        boolean trackInfoPending;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a lookup in progress or a dialog on screen means track info must be restored.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // A restored refreshing flag makes onCreateOptionsMenu show the spinner again.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingPlaybackSync = false;
        if(!Audio165464_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165464_track_types,
                    R.array.Audio165464_track_files);
            if(playlistExpandable) {
                refreshActionNeeded = true;
                boolean useCache = true;
                // A pending or showing info dialog makes the load use age 0 instead of the default
                // age limit.
                if(showingTrackInfo || trackInfoPending) {
                    useCache = false;
                }
                loadPlaylist(useCache ? Audio165464_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
                px.id = "Audio165464/playlist_637815_643741_165464";
                px = px.addTracks(this, R.array.Audio165464_track_files, R.array.Audio165464_track_titles,
                        R.array.Audio165464_track_descriptions, R.array.Audio165464_track_types);
                px.playMode = Playlist.PlayMode.AUTOMATIC;
                px.shuffleMode = getShuffleMode();
                px.repeatMode = getRepeatMode();
                px.ownerClassName = getClass().getName();
                playlist = px.build();
                refreshList();
            }
        } else {
            // The flags are computed only on a first start; after recreation the restored values
            // stand.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165464_track_types,
                        R.array.Audio165464_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if(Audio165464_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog once, and onPrepareDialog fills its content on every showing. OK or Back
     * on the info dialog clears showingTrackInfo so it is not restored. Cancelling the progress
     * dialog cancels a running lookup and removes the dialog, so the next showing builds it again.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        TrackInfoTask t = trackInfoTask;
                        if(t != null) {
                            t.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar when shown. The refresh item is kept only when
     * refreshActionNeeded is set, and a progress request made earlier is replayed now that the
     * item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops references. Services and receivers are released earlier,
     * in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The repeat items count as handled only when a playlist exists; the shuffle items leave
     * isHandled false, so the superclass also sees them. Share prefers the service's now-playing
     * text and skips it when it equals the no-track string, then adds the uri of a remote item.
     * With no loaded track, it builds the text from the highlighted playlist item, and an empty
     * result falls back to the app name.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId;
        AudioService a;
        Intent intent;
        AudioItem currentItem;
        boolean isHandled = false;
        String shareText, currentTrackTitle;

        itemId = item.getItemId();
        switch(itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                 }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.share:
                a = audioService;
                shareText = "";
                if(a != null && a.hasTrack()) {
                    currentTrackTitle = a.getNowPlayingText();
                    if(currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            ! currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    currentItem = a.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            // The scroll position is saved before expanding, because refreshList restores it when
            // the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause saves the scroll position and current track, which refreshList uses the next time
     * the list is filled.
     */
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, the artist, album, year, stream status and description sections each
     * show their heading, separator and text only when their value is non-empty. An empty title
     * shows a no-title string instead. For the progress dialog, the lookup for
     * pendingTrackInfoItem is chosen and started.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View viewArtistVisibility = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistSeparatorVisibility = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(viewArtistVisibility != null) {
                        viewArtistVisibility.setVisibility(View.VISIBLE);
                    }
                    if(viewArtistSeparatorVisibility != null) {
                        viewArtistSeparatorVisibility.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(viewArtistVisibility != null) {
                        viewArtistVisibility.setVisibility(View.GONE);
                    }
                    if(viewArtistSeparatorVisibility != null) {
                        viewArtistSeparatorVisibility.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View viewAlbumVisibility = trackInfoView.findViewById(R.id.album_heading);
                View viewAlbumSeparatorVisibility = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(viewAlbumVisibility != null) {
                        viewAlbumVisibility.setVisibility(View.VISIBLE);
                    }
                    if(viewAlbumSeparatorVisibility != null) {
                        viewAlbumSeparatorVisibility.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(viewAlbumVisibility != null) {
                        viewAlbumVisibility.setVisibility(View.GONE);
                    }
                    if(viewAlbumSeparatorVisibility != null) {
                        viewAlbumSeparatorVisibility.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View viewYearVisibility = trackInfoView.findViewById(R.id.year_heading);
                View viewYearSeparatorVisibility = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(viewYearVisibility != null) {
                        viewYearVisibility.setVisibility(View.VISIBLE);
                    }
                    if(viewYearSeparatorVisibility != null) {
                        viewYearSeparatorVisibility.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(viewYearVisibility != null) {
                        viewYearVisibility.setVisibility(View.GONE);
                    }
                    if(viewYearSeparatorVisibility != null) {
                        viewYearSeparatorVisibility.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View viewShoutcastVisibility = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewShoutcastSeparatorVisibility = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(viewShoutcastVisibility != null) {
                        viewShoutcastVisibility.setVisibility(View.VISIBLE);
                    }
                    if(viewShoutcastSeparatorVisibility != null) {
                        viewShoutcastSeparatorVisibility.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(viewShoutcastVisibility != null) {
                        viewShoutcastVisibility.setVisibility(View.GONE);
                    }
                    if(viewShoutcastSeparatorVisibility != null) {
                        viewShoutcastSeparatorVisibility.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View viewDescriptionVisibility = trackInfoView.findViewById(R.id.description_heading);
                View viewDescriptionSeparatorVisibility = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(viewDescriptionVisibility != null) {
                        viewDescriptionVisibility.setVisibility(View.VISIBLE);
                    }
                    if(viewDescriptionSeparatorVisibility != null) {
                        viewDescriptionSeparatorVisibility.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out and
                        // the view has its full height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(viewDescriptionVisibility != null) {
                        viewDescriptionVisibility.setVisibility(View.GONE);
                    }
                    if(viewDescriptionSeparatorVisibility != null) {
                        viewDescriptionSeparatorVisibility.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the progress dialog starts the lookup for pendingTrackInfoItem. The chosen
            // task reports back through its callback.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is looked up by uri only when the uri differs from
                // lastTrackInfoUrl; a repeat uri shows empty info at once.
                if(item.type.isLiveStream()) {
                    String url = item.uri;
                    if(isNewTrackInfoUrl(url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio165464TrackLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio165464MetadataLoadListener listener = new Audio165464MetadataLoadListener(this, item);
                    // Asset items open a descriptor from the app's assets. A missing asset prints
                    // the error, clears the task state and posts a fallback runnable instead of a
                    // lookup.
                    if(item.isAsset()) {
                        LocalFileInfoTask task = new LocalFileInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets live under playlist.folder when it is set. For example,
                            // folder "sounds" and file "a.mp3" open "sounds/a.mp3".
                            String path = audioFolder != null && ! "".equals(audioFolder)
                                    ? audioFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Audio165464FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read through FileInfoTask using its uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, for example after a restore without a pending item, the
                // progress dialog is removed and a toast says that no track information could be
                // had, on a later pass of the message loop rather than while it is being prepared.
                if(handler != null) {
                    handler.post(new Audio165464NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" item, and an unknown repeat mode checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sm;
        int checkResId;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        mi = menu.findItem(R.id.shuffle_mode);
        if(mi != null) {
            sm = mi.getSubMenu();
            if(sm != null) {
                shuffleMode = getShuffleMode();
                checkResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                mi = sm.findItem(checkResId);
                if(mi != null) mi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            sm = mi.getSubMenu();
            if(sm != null) {
                checkResId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        checkResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkResId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkResId = R.id.repeat_mode_off;
                }
                mi = sm.findItem(checkResId);
                if(mi != null) mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the group value that setAsWithPermission passed, so it selects the sound
     * type, and pendingTrackPosition gives the track. The pending values are cleared for every
     * code, granted or not, including codes passed on to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes the ad and syncs with
     * the manager. An EXPANDED status expands again and SAVED reloads from the file with the
     * default age; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;

        if(playlistExpandable) {
            AdManager.refresh();
            status = Audio165464_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio165464_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Only marks that the instance is being retained; the superclass decides what is kept.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is taken from the live view only while the info dialog is showing.
     * Otherwise the key is left out, and onCreate reads the default of 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshing lets a spinner that was showing come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers each receiver not yet registered. It then draws the
     * playback state, which stays disabled until the service connects.
     */
    protected void onStart() {
        super.onStart();
        Intent intent;
        IntentFilter f;

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind when playItem has already bound the service.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.bravemex.ghostsoundringtones.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            f = new IntentFilter("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED");
            f.addAction("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED");
            f.addAction("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED");
            f.addAction("com.bravemex.ghostsoundringtones.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, f);
            }
        }
        if(setRingtoneReceiver == null) {
            f = new IntentFilter("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, f);
            }
        }
        if(playlistManagerReceiver == null) {
            f = new IntentFilter("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, f);
            }
        }
        if(audioCacheServiceReceiver == null) {
            f = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADING");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.CANCELLED");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.ERROR");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DELETED");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, f);
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in full: it saves an expandable playlist unless a save is already running,
     * cancels the cache scan, unbinds both services, unregisters all four receivers and clears
     * cached views, so onStart can redo each step. Unbinding follows the requested flags, because
     * serviceBound may still be false while a bind is pending.
     */
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(! Audio165464_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        CacheStateTask t = cacheStateTask;
        if(t != null) {
            t.cancel(true);
            cacheStateTask = null;
        }
        if(serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * An rgb of -1 leaves the controls background as it is. A textRgb of -1 makes applyThemeColors
     * fall back to the theme tint.
     */
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if(rgb != -1) {
            controlsBackgroundColor = rgb;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textRgb);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the list, the music controls stub and the ad container.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles player broadcasts only while the service is on this playlist, so playback started
     * from another screen does not change these controls. The STATE extra must name a PlayerState
     * constant, because valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = null;
            AudioService a;
            int position;
            String s, zeroTime;
            AudioService.PlayerState playerState;

            action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED".equals(action)) {
                    s = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
                    playerState = AudioService.PlayerState.valueOf(s);
                    zeroTime = "0:00";
                    // Preparing shows the new title and the pause button and resets the time.
                    // Stopped resets the time and clears a real title. Playing redraws and
                    // restarts progress updates. Paused shows play and starts the blink.
                    switch(playerState) {
                        case Preparing:
                            a = audioService;
                            if(a != null) {
                                s = a.getNowPlayingText();
                                setTrackTitle(s);
                            }
                            updatePlayPauseButtons(true);
                            if(blinkController != null) {
                                TextView cv = currentTimeView;
                                if(cv != null) {
                                    blinkController.stop();
                                    cv.setVisibility(View.VISIBLE);
                                }
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(zeroTime);
                            break;
                        case Stopped:
                            SeekBar sb = seekBar;
                            if(sb == null) {
                                sb = (SeekBar) findViewById(R.id.seekbar);
                                seekBar = sb;
                            }
                            if(sb != null) {
                                sb.setProgress(0);
                            }
                            setCurrentTimeText(zeroTime);
                            updatePlayPauseButtons(false);
                            if(blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            s = statusText;
                            // A stopped player clears a real title but leaves the no-track text in
                            // place.
                            if(s != null && ! s.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinkController != null) {
                                if(currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }
                    // The rows redraw after every state change, so the row markers follow the
                    // player.
                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        position = intent.getIntExtra("com.bravemex.ghostsoundringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    s = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text that arrives
                    // while the player is stopped clears the title instead, unless the title
                    // already says no track.
                    if(s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else {
                        a = audioService;
                        if (a != null) {
                            if (a.getState() == AudioService.PlayerState.Stopped) {
                                String currentStatusText = statusText;
                                if (currentStatusText != null && ! currentStatusText.equals(getString(R.string.no_track))) {
                                    s = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(s);
                } else if("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.bravemex.ghostsoundringtones.broadcast.ERROR".equals(action)) {
                    s = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE");
                    // Errors without a message leave the title unchanged.
                    if(s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast redraws the rows. A loaded cache is checked by a new cache-state task,
     * and a download asked for with play (AUTOPLAY) plays its row once the file is there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            if("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED".equals(action)) {
                cacheStateTask = new CacheStateTask();
                cacheStateTask.activity = Audio165464.this;
                cacheStateTask.execute();
            } else if(("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false) && playlist != null) {
                // Example: a download started with AUTOPLAY for uri u, which sits at index 4,
                // plays row 4. A uri no longer in the list yields -1, which onTrackClick ignores.
                onTrackClick(playlist.indexOfUri(intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI")));
            }
            adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService. Neither RINGTONE_SET nor ERROR changes anything
     * on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts a loaded or expanded playlist: it reapplies the stored modes, carries over the
     * service's current track, redraws, and hands the new playlist to the service when the service
     * has none or has one with the same id. PLAYLIST_NOT_LOADED asks for an expansion, and an
     * ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action, errorName;
            AudioService a;
            Playlist loadedPlaylist, servicePlaylist, expandedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus status;
            boolean shouldUpdateAudioService;

            action = intent.getAction();
            shouldUpdateAudioService = false;
            if("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service gets the new playlist is decided against the old playlist,
                // before the field is replaced.
                a = audioService;
                if(a != null) {
                    servicePlaylist = a.getPlaylist();
                    if(servicePlaylist != null) {
                        if(servicePlaylist.hasSameId(playlist)) {
                            shouldUpdateAudioService = true;
                        }
                    } else {
                        shouldUpdateAudioService = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio165464_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A load saves the playlist straight back. An expansion needs no save here,
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if(shouldUpdateAudioService) {
                        // audioService is known to be non-null here, because the flag is set only
                        // while the service is connected.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // update UI player state
                    a = audioService;
                    if(a != null && isPlayingCurrentPlaylist()) {
                        if(a.getState() == AudioService.PlayerState.Paused) {
                            if(blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = false;
                if(audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null) {
                        if(servicePlaylist.hasSameId(playlist)) {
                            shouldUpdateService = true;
                        }
                    } else {
                        shouldUpdateService = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio165464_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist is returned.
                hideRefreshProgress();
            } else if("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.bravemex.ghostsoundringtones.Audio165464.PlaylistManager.broadcast.ERROR".equals(action)) {
                errorName = intent.getStringExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS");
                if(errorName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    status = PlaylistStatus.valueOf(errorName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
