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
 * Acts as its own click listener for the player buttons and as the adapter's track click and track
 * menu listener, so taps on the controls and on the list rows all arrive in the methods of this
 * class.
 */
public class Audio165473 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Id given to every playlist this activity builds, both directly in onCreate and through
     * expandPlaylist. hasSameId comparisons against the service's playlist rely on it, so a change
     * here makes the activity stop recognising a list the service already holds.
     */
    private static final String EXPANDED_PLAYLIST_ID = "Audio165473/playlist_637815_643741_165473";

    /**
     * Delay between two runs of progressUpdater. The updater reposts itself with this delay only
     * while the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATE_MILLISECONDS = 1000;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to loadPlaylist as the maximum age of the saved
     * playlist on a normal start and on onRestart.
     */
    private static final long CACHED_PLAYLIST_REFRESH_TIME = 24 * 60 * 60 * 1000; // 24 hours.

    /**
     * Cache file that the cache service is asked for each time the cache connection is
     * established.
     */
    private static final String CACHE_FILE_NAME = "Audio165473_cache.dat";

    /**
     * One file name carried by the load, save and expand intents, so all three playlist manager
     * actions read and write the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio165473_playlist.json";

    /**
     * Group ids of the track context menu. The item id of each entry is the track position, so
     * onContextItemSelected switches on the group and uses the item id as the index into the
     * playlist.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_QUEUE = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_REMOVE_FROM_QUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * A single checker shared by all instances of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; until
     * the bind completes it is null, which is why nearly every command below checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is established. While it is null, the cache actions of the
     * context menu fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * The four receivers are created and registered in onStart only when their field is null, and
     * unregistered and nulled in onStop; the null check keeps each one from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment bindService is called until onStop unbinds. Together with
     * serviceConnected it keeps onStart from binding a second time while a bind is still waiting
     * for its connection.
     */
    private boolean bindRequested;

    /**
     * List shown by the adapter and handed to the audio service. When the service already holds a
     * list with the same id, this field is replaced by the service's own instance.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;
    /**
     * True between the bindService call for the cache service in onStart and the matching
     * unbindService in onStop.
     */
    private boolean cacheBound;
    /**
     * Background check of the cache state of every row; started on cache connection and on the
     * cache LOADED broadcast, cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title may be cleared when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    // Color customization.

    private int controlsColor;
    /**
     * Tint of the controls in their active state; the constructor value holds only until
     * applyColors computes one from the theme or the toolbar color.
     */
    private int activeTint;
    /**
     * Dimmed form of activeTint computed in applyColors, used for the shuffle and repeat icons
     * when their mode is off.
     */
    private int inactiveTint;

    /**
     * -1 until onCreate fills it from AppSettings.getThemeId; passed to AppSettings.getAppName for
     * the share text fallback.
     */
    int themeColor;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; the track info runnables are posted through it.
     */
    private final Handler handler;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType;
    /**
     * True between onServiceConnected and onServiceDisconnected of the audio connection; reset in
     * onStop when the service is unbound.
     */
    private boolean serviceConnected;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * When true, the next refreshList or audio service connection plays track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Refresh item of the options menu, or null when the menu has not been built or the item was
     * removed. showRefreshProgress depends on this null to defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for while refreshItem did not exist yet;
     * onCreateOptionsMenu shows it once the item is there. It is also saved in the instance state.
     */
    private boolean progressActive;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly from the resource arrays.
     */
    private boolean playlistExpandable;

    // Blinking time indicator.

    private boolean indicatorVisible;

    // Screen rotation.

    private int rotation;

    // Pending permission request.

    private int pendingRequestCode;
    /**
     * -1 in both fields means no request is pending. pendingRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingTrackPosition holds the track position, not a
     * RingtoneManager type.
     */
    private int pendingTrackPosition;

    // Track information.

    private Toast toast;
    /**
     * True while the track information dialog (id 2) is open; cleared by its OK button and by
     * cancelling it, and saved so that a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched. onContextItemSelected sets it before showing dialog
     * 3, onPrepareDialog reads it to start the fetch, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * Background fetch of the track information, cancelled by the progress dialog's cancel
     * listener and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The six trackInfo strings fill the sections of dialog 2. They are saved and restored across
     * recreation, and a null or empty value hides the heading, separator line and text of its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared by isNewUri before a live stream's information is fetched; volatile so a value
     * written on another thread is seen by that check on the main thread.
     */
    volatile String lastFailedUri;

    public Audio165473()
    {
        // -1 makes onCreate look up the theme id.
        themeColor = -1;
        // -1 in both pending fields means no sound request is waiting for a permission answer.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
        // Default until onStart reads the stored player type.
        playerType = PlayerType.STREAM;
        toast = null;
        activeTint = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        serviceConnected = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        indicatorVisible = false;
        handler = new Handler();
        // -1 until onCreate reads the display's rotation.
        rotation = -1;
    }

    /**
     * Method invoked when the user selects a track.
     *
     * @param position position of the track that was selected.
     */
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored, so a lookup that found nothing, such as -1 from
        // indexOfUri in the cache receiver, starts no playback.
        if(position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Called when a track's menu is constructed. This method sets the menu title and adds
     * menu items for track information, "Set as ringtone", "Set as notification sound",
     * "Set as alarm sound" and "Share" depending on the activity settings.
     *
     * @param menu menu that is about to be shown.
     * @param position position of the track whose menu is about to be shown.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        // No entries are added for a missing playlist or an invalid position, so the menu then has
        // no items.
        if((playlist != null) && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            if(item != null)
            {
                // The item id of each entry is the track position; onContextItemSelected reads it
                // back with getItemId to find the track.
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item there is nothing to describe, so the generic title is used and
                // no track information entry is added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Adds "Set as ringtone...", "Set as notification..." and "Set as alarm..." menus.

            if(ringtoneEnabled && isCellularPhone())
            {
                // The ringtone entry is offered only when isCellularPhone reports a phone type
                // other than none; the other sound types do not depend on it.
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(MENU_GROUP_SET_AS_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the name of the activity type used for analytics.
     *
     * @return activity type string for the current activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed activity type reported to analytics.
        return "Audio";
    }

    /**
     * Returns whether a custom window color should be applied.
     *
     * @return whether a custom window color should be applied.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // No custom window color is applied for this activity.
        return false;
    }

    /**
     * This method retrieves an array with the fully-qualified names of the parent activities from
     * the resource array resource, and returns it.
     *
     * @return string array with the names of the parent activities for this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this activity is a detail view or not.
     *
     * @return whether this activity is a detail view or not.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether to enable or not a parent activity and show the button to return to it.
     *
     * @return whether to enable or not the parent activity button.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * This method is used to determine whether to show the toolbar or not.
     *
     * @return <code>true</code> if the toolbar should be shown, and <code>false</code> otherwise.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when an operation started by calling {@link #startActivityForResult} returns.
     *
     * @param requestCode request code passed to {@link #startActivityForResult} that identifies
     *                    the operation.
     * @param resultCode result returned by the operation.
     * @param data intent with further information about the operation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestSettingsPermission uses to open the write settings
        // screen. The result code is not consulted: the permission itself is checked again with
        // canWriteSettings.
        if(requestCode == 50)
        {
            // Code to run after the user returns from the write settings screen.

            if(canWriteSettings())
            {
                // pendingTrackPosition holds the track position here. Both values must be set for
                // the stored request to resume.
                if((pendingRequestCode != -1) && (pendingTrackPosition != -1))
                {
                    // Continues the stored request with its next step, the storage permission, for
                    // the same sound type and track.
                    ensureStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                // The user came back without granting the permission, so the stored request is
                // dropped.
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Only delegates to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if(v != null)
        {
            final int id = v.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The current playlist is handed to the service before the play intent, so the
                    // service plays this list even if it held another one. Without a playlist the
                    // track index sent is 0, and the player type extra is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    // Pause and stop go to the service only when it is bound; otherwise the click
                    // has no effect.
                    startService(new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local list's current index moves and the rows are redrawn,
                // and no playback starts.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                                   this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                // Same split as the previous button: the service advances when it holds this
                // playlist, otherwise the local list advances with a MANUAL advance and the rows
                // are redrawn.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Two-state toggle between sequential and shuffle play, each change announced by a
                // toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode at each step.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch(currentMode)
                {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:

                        break;
                }
            }
        }
    }

    /**
     * This method is called every time an entry from the context menu is selected. This method
     * finds out which was the menu group and performs the corresponding action with the track
     * item whose position in the track list is the same as the identifier of the selected
     * menu item.
     *
     * @param item item selected from the activity's context menu.
     *
     * @return <code>true</code> if the item selection was handled by this method, or
     * <code>false</code> otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handled by default; only the default group and an item id of -1 pass the item to the
        // superclass.
        boolean processed = true;
        final int index = item.getItemId();

        // An item id of -1 carries no track position, so the item is left to the superclass.
        if(index != -1)
        {
            switch(item.getGroupId())
            {
                case MENU_GROUP_SET_AS_RINGTONE:
                {
                    if(ringtoneEnabled)
                    {
                        // On API 23 and later the write settings permission comes first; without
                        // it the user is asked and the request resumes in onActivityResult.
                        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
                        if(canWriteSettings())
                        {
                            ensureStoragePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_SET_AS_NOTIFICATION:
                {
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            ensureStoragePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_SET_AS_ALARM:
                {
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            ensureStoragePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }

                    break;
                }

                case MENU_GROUP_SHARE:
                {
                    if(shareEnabled)
                    {
                        // intent stays null when the playlist or the item is missing, so a toast
                        // is shown and no share activity starts.
                        Intent intent = null;
                        String itemTitle = "";

                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if(audioItem != null)
                            {
                                itemTitle = describeItem(audioItem);

                                // describeItem returns an empty text when the item has neither
                                // title nor URI; the app name then fills the "listening to" text.
                                if(itemTitle.length() == 0)
                                {
                                    itemTitle = getString(R.string.listening_to,
                                                          AppSettings.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case MENU_GROUP_TRACK_INFO:
                {
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                        {
                            // pendingItem must be set before showDialog(3), because preparing the
                            // progress dialog reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case MENU_GROUP_CACHE_QUEUE:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only cacheable items that are not live streams are queued. When the
                        // cache service is not bound, the same request goes as a DOWNLOAD intent
                        // with AUTOPLAY true, which AudioCacheServiceReceiver uses to play the row
                        // once the file is downloaded or found in the cache.
                        if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else
                            {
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

                    break;
                }

                case MENU_GROUP_CACHE_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        // Like the queue entry but with false in both paths, so the finished
                        // download does not start playback.
                        if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else
                            {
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

                    break;
                }

                case MENU_GROUP_CACHE_REMOVE_FROM_QUEUE:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback here,
                    // so the entry does nothing while the service is unbound.
                    if((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case MENU_GROUP_PLAY:
                {
                    // Play and cache-and-play both go through playTrack.
                    playTrack(index);
                    break;
                }

                case MENU_GROUP_CACHE_AND_PLAY:
                {
                    playTrack(index);
                    break;
                }

                case MENU_GROUP_PAUSE:
                {
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; auto-play is turned off first.
                    if((audioService != null) && (playlist != null) &&
                       playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this, audioService.getClass()));
                    }

                    break;
                }

                case MENU_GROUP_STOP:
                {
                    if((audioService != null) && (playlist != null) &&
                       playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this, audioService.getClass()));
                    }

                    break;
                }

                case MENU_GROUP_REPLAY:
                {
                    if((audioService != null) && (playlist != null))
                    {
                        // On the current row the service seeks back to 0 and the stored progress
                        // of the item is reset. On another row only the stored progress is reset,
                        // which needs the cache service. Rows are redrawn only when one of these
                        // happened.
                        boolean updateNeeded = false;

                        if(playlist.hasSameId(audioService.getPlaylist()) &&
                           playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            updateNeeded = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updateNeeded = true;
                        }

                        if(updateNeeded)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case MENU_GROUP_CACHE_DELETE:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                        {
                            if(cacheService != null)
                            {
                                // The file is deleted directly through the bound cache service, or
                                // through a DELETE intent carrying the item's URI when the service
                                // is not bound.
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.bravemex.ghostsoundringtones.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Groups this activity does not know are handled by the superclass.
                    processed = super.onContextItemSelected(item);

                    break;
                }
            }
        }
        else
        {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Called when activity is started. This method restores a previous state if necessary and
     * sets up auxiliary objects for the relevant interface elements.
     *
     * @param savedInstanceState if activity had been created previously a saved state. It is
     * <code>null</code> when the activity is being created for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio165473_activity_title);

        // Inflates the music controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            // NO_ID as the inflated id lets the inflated controls keep the id given in their own
            // layout. A null result from inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Sets this instance as the receiver of click events for the player controls.

        if(playButton == null)
        {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // switches their visibility later; the other buttons only need this listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Recycler view initialization.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip relayout
        // of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only on the first creation of this instance, while the field still holds -1.
        if(themeColor == -1)
        {
            themeColor = AppSettings.getThemeId(this);
        }

        boolean resumingTrackInfo = false;

        if(savedInstanceState != null)
        {
            // Restores the state of track info requests.

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending fetch or an open dialog means track information is being restored, which
            // later lifts the age limit of the saved playlist.
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            resumingTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the status text and the progress bar active status.

            statusText = savedInstanceState.getString("StatusText");

            // The title is restored only when one was saved; otherwise the view keeps its layout
            // text.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored flags of the refresh action; onCreateOptionsMenu uses them when the menu is
            // built.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending play request is not carried across recreation.
        pendingRefresh = false;

        // If the playlist manager is busy, it will send the corresponding broadcast later.

        if(!Audio165473_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist manager is idle here, so the activity asks for the list itself; when
            // the manager is busy it broadcasts its result later.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio165473_track_types,
                                                       R.array.Audio165473_track_files);

            if(playlistExpandable)
            {
                // Loads the saved playlist, without age limit when track info is being restored.

                needRefreshAction = true;

                // The saved playlist may be at most 24 hours old on a normal start. While track
                // information is being restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !resumingTrackInfo ? CACHED_PLAYLIST_REFRESH_TIME : 0);
            }
            else
            {
                // Uses directly the original playlist.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = EXPANDED_PLAYLIST_ID;

                builder = builder.addTracks(this,
                                                R.array.Audio165473_track_files,
                                                R.array.Audio165473_track_titles,
                                                R.array.Audio165473_track_descriptions,
                                                R.array.Audio165473_track_types);
                builder.playMode = Playlist.PlayMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // Only a fresh start computes the expandable flag here; a recreated activity keeps
                // the flags restored from its saved state.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio165473_track_types,
                                                           R.array.Audio165473_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio165473_PlaylistManager.isExpanding(this))
            {
                // The spinner appears now if the menu exists, or is recorded in progressActive
                // until onCreateOptionsMenu can show it.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows the content ad.

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The banner goes into contentAdLayout.
        AdManager.loadBanner(this, adLayout);

        // Gets the initial screen orientation.

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();

        if(disp != null)
        {
            // Stored as the initial rotation; it stays -1 when no default display is returned.
            rotation = disp.getRotation();
        }

        // Applies the initial set of colors to the views.

        applyColors(-1);
    }

    /**
     * Creates the track information dialog and the progress dialog shown while it is
     * being retrieved.
     *
     * @param id identifier of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;

        // Id 2 is the track information dialog and id 3 the indeterminate progress dialog shown
        // while information is fetched.
        switch(id)
        {
            case 2:
            {
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing the dialog clear the flag, so a recreated
                            // activity does not show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);

                d = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates a new one and prepares it again.
                        // Nothing happens when no task is running.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    /**
     * Initialize the contents of the toolbar menu.
     *
     * @param menu options menu for the displayed screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is forced into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item is there.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressActive)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the activity is being finished. Cancels a pending track information request.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch is cancelled so it does not report to a destroyed activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Cleared so later callbacks see no service.
        audioService = null;
    }

    /**
     * This method handles menu item selections.
     *
     * @param item selected menu item.
     *
     * @return <code>true</code> if the event was handled, <code>false</code> otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch(item.getItemId())
        {
            case R.id.share:
            {
                String itemTitle = "";

                // With a track in the service, the share text uses the now-playing text unless it
                // is the no_track placeholder, and appends the URI of a remote item. Example:
                // now-playing "Wind" for a remote item gives the listening_to text for "Wind", a
                // space and the URI.
                if((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if((trackTitle != null) && (trackTitle.length() > 0) &&
                      !trackTitle.equals(getString(R.string.no_track)))
                    {
                        itemTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if((currentItem != null) && currentItem.isRemote())
                    {
                        if(itemTitle.length() > 0)
                        {
                            itemTitle += " ";
                        }

                        itemTitle += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    itemTitle = describeItem(playlist.getCurrentItem());
                }

                if(itemTitle.length() == 0)
                {
                    itemTitle = getString(R.string.listening_to,
                                          AppSettings.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this, audioService.getClass()));
                }

                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the playlist is expanded again; expandPlaylist
                // also shows the spinner.
                savePreferences();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                // The mode is set here but processed stays false, so the superclass also sees the
                // item.
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat modes are set only when a playlist exists; without one the item goes to
                // the superclass.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                }
                else
                {
                    processed = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                }
                else
                {
                    processed = false;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                // This entry shows the no_current_track toast whatever the state of the playlist.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                processed = false;
                break;
            }
        }

        // The superclass runs only for items this method did not handle, because || stops at a
        // true value.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is paused. Saves the list position and the playlist state.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and the playlist's player state and current index are written each
        // time the activity pauses.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Called when a dialog is about to be displayed. Fills the track information dialog, or
     * starts retrieving the track information when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        TextView tv;

        switch(id)
        {
            case 2:
            {
                // The dialog is filled only while it is meant to show information and its view
                // exists. For each section a non-empty value shows the heading, separator line and
                // text; a null or empty value hides all three.
                if(showingTrackInfo && (trackInfoView != null))
                {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(tv != null)
                    {
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            // A track without title gets the track_has_no_title text instead of an
                            // empty line.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restores the previous scroll position once the dialog has been
                            // laid out.

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; before layout the scroll view has no height to scroll.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Preparing the progress dialog starts the fetch for pendingItem, chosen by the
                // kind of item.
                final AudioItem audioItem = pendingItem;

                if(audioItem != null)
                {
                    // Live stream metadata is fetched only when the URI differs from lastFailedUri;
                    // otherwise empty information is shown.
                    if(audioItem.type.isLiveStream())
                    {
                        // A live stream is fetched only when its URI differs from lastFailedUri;
                        // otherwise the dialog is shown at once with empty information.
                        if(isNewUri(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadCallback(this, audioItem));
                            infoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoReadyListener callback = new TrackInfoReadyListener(this, audioItem);

                        // An asset is opened through the asset manager under the playlist's
                        // folder. Example: folder "sounds" and URI "wind.mp3" open
                        // "sounds/wind.mp3"; with no folder or an empty one the URI is used as is.
                        if(audioItem.isAsset())
                        {
                            LocalFileInfoTask localTask = new LocalFileInfoTask(callback);
                            infoTask = localTask;

                            try
                            {
                                String trackUri = audioItem.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;

                                if((folder != null) && !"".equals(folder))
                                {
                                    trackUri = folder + '/' + trackUri;
                                }

                                localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the information is shown from the item through
                                // TrackInfoShowRunnable.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if(handler != null)
                                {
                                    handler.post(new TrackInfoShowRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other item is read from its URI by FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending item, dialog 3 is removed and a toast says that no track
                    // information could be had.
                    if(handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the menu items matching the current shuffle and repeat modes.
     *
     * @param menu options menu for the displayed screen.
     *
     * @return result of the superclass implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle submenu item matching the stored mode is checked: off for SEQUENTIAL, on for
        // any other mode.
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);

        if(groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();

            if(subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = subMenu.findItem(menuId);

                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);

        if(groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();

            if(subMenu != null)
            {
                // Maps the stored repeat mode to its submenu item; any mode outside the three
                // known ones checks the off item.
                int menuId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case OFF:

                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        menuId = R.id.repeat_mode_all;
                        break;

                    default:

                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuId);

                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the activity to know whether the permissions it requested to the user were
     * granted or not. This activity requests permissions for setting ringtones.
     *
     * @param requestCode code used by the activity to identify the request.
     * @param permissions permissions that were asked.
     * @param grantResults results from the user interaction with the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch(requestCode)
        {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, and
            // pendingTrackPosition supplies the track position. A denied or empty result does
            // nothing.
            case 1:
            {
                // The permission was granted when the first result says so; an empty result, as in
                // a cancelled request, counts as denied.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes this activity does
        // not own.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Called when the activity is restarted. Reloads or expands the playlist if necessary.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio165473_PlaylistManager.getStatus(this);

            // An expanded list is expanded again and a saved one is reloaded with the 24 hour age
            // limit; for any other status nothing is requested.
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(CACHED_PLAYLIST_REFRESH_TIME);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track information state, the status text and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when set, so a restore reads null for it otherwise.
        if(pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the open dialog; when no dialog is shown nothing is
        // saved and the restore defaults it to 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when there is neither a connection nor a bind still waiting for one, since
        // the flags are reset only in onStop.
        if(!serviceConnected && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.bravemex.ghostsoundringtones.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.bravemex.ghostsoundringtones.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the activity learns of
            // the service only in audioConnection.onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if(!cacheBound)
        {
            // The flag is set before the bind, so a second onStart before onStop does not bind
            // again.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Audio service broadcasts in the default category; onStop unregisters the receiver.
            final IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED");

            filter.addAction("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravemex.ghostsoundringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            // Results of SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            // Results of the playlist manager: loaded, not loaded, saved, expanded and error.
            final IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if(cacheReceiver == null)
        {
            // Every cache broadcast redraws the rows; LOADED and the autoplay downloads get extra
            // handling in the receiver.
            final IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADING");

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

        // Shows the service's state if it is already bound; audioConnection calls this again when
        // the connection arrives.
        updateSeekBar();
    }

    /**
     * Called when the activity is stopped. Saves the playlist, removes the receivers and
     * unbinds the audio service from the activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the current playlist unless the playlist manager is busy with it.

        if(playlistExpandable && !Audio165473_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist is saved here unless the playlist manager is already saving or
            // expanding it.
            savePlaylist();
        }

        if(cacheTask != null)
        {
            // A status check still running is cancelled so it does not redraw a stopped activity.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is unbound too.
        if(bindRequested)
        {
            // serviceConnected is cleared together with the unbind, so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so updateSeekBar and setTrackTitle look the views up again and the title is
        // refreshed from the service.
        titleView = null;
        seekBar = null;

        // The spinner is removed and progressActive cleared while the activity is stopped.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView()
    {
        // The audio_main layout holds the recycler view, the music controls stub and the ad layout
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * This method is called when the toolbar's colors have been computed. It sets the
     * background of the music controls and applies the colors to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        // A light color of -1 leaves the controls' background as it is; the tints are applied
        // either way, and applyColors falls back to the theme tint when the dark color is -1.
        if(lightColor != -1)
        {
            controlsColor = lightColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);

            if(playerLayout != null)
            {
                playerLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(darkColor);
    }

    /**
     * Broadcast receiver for status notifications from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // list's playback does not touch these controls.
            if(isPlayingCurrentPlaylist())
            {
                if("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateStr = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
                    // The STATE extra must hold the name of a PlayerState value, since valueOf
                    // accepts nothing else.
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                    switch(state)
                    {
                        // On preparing, the title comes from the service, the pause button shows,
                        // the blinking stops with the time visible, and the seek bar and time go
                        // back to 0:00.
                        case Preparing:
                        {
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if((blinkTask != null) && (currentTimeView != null))
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar is looked up again because onStop clears the field.
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if((blinkTask != null) && (currentTimeView != null))
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the status text unless it is the no track placeholder.

                            if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing:
                        {
                            // updateSeekBar also restarts the progress updater while the service
                            // is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if((blinkTask != null) && (currentTimeView != null))
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Paused playback makes the current time blink.
                            if(blinkTask != null)
                            {
                                blinkTask.start();
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws the rows, so the row states follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.bravemex.ghostsoundringtones.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The seek bar and the time follow the position sent by the service.
                        int pos = intent.getIntExtra("com.bravemex.ghostsoundringtones.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if("com.bravemex.ghostsoundringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, a new text is blanked unless the title shown is the placeholder;
                    // example: stopped with title "Wind" gives an empty title.
                    if((title != null) && (title.length() != 0))
                    {
                        if((audioService != null) &&
                           (audioService.getState() == AudioService.PlayerState.Stopped) &&
                           (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                    else
                    {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                }
                else if(!"com.bravemex.ghostsoundringtones.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.bravemex.ghostsoundringtones.broadcast.ERROR".equals(action))
                {
                    // The first test excludes TRACK_CHANGED, so only ERROR reaches this branch;
                    // its message, when present, replaces the title.
                    final String errorMessage = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE");

                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for notifications from {@link AudioCacheService}. Every one redraws the
     * rows; a loaded cache is checked by a new status task, and a download asked for with play
     * (AUTOPLAY) plays its row once the file is there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.bravemex.ghostsoundringtones.AudioCache.broadcast.LOADED".equals(action))
            {
                // A loaded cache starts a new status check; the field then refers to this newest
                // task.
                cacheTask = new CacheStatusTask();
                cacheTask.activity = Audio165473.this;
                cacheTask.execute();
            }
            else if(("com.bravemex.ghostsoundringtones.AudioCache.broadcast.DOWNLOADED".equals(action)
                     || "com.bravemex.ghostsoundringtones.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.bravemex.ghostsoundringtones.extra.AUTOPLAY", false) && playlist != null)
            {
                // A download asked for with play starts its row when the file is there; a URI not
                // in the list gives a negative index, which onTrackClick ignores.
                onTrackClick(playlist.indexOfUri(intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.FROM_URI")));
            }

            // Each cache broadcast, whatever its action, redraws the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcast receiver for feedback from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Tests the action against RINGTONE_SET and ERROR; no other state changes here.
            if(!"com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for status notifications from the playlist manager. It refreshes the
     * playlist after the manager finished loading or expanding it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // A loaded list takes the stored modes, is synced to the service, shown, has its
            // indicators updated, and is saved again.
            if("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Loads the playlist from the manager.

                boolean needPush = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist)));
                // needPush was computed just above, before playlist is replaced: the service then
                // has no list or one with the same id as the old list, and is given the new one.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedList = Audio165473_PlaylistManager.getCurrentPlaylist();

                // When the manager holds no list, the broadcast changes nothing.
                if(loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(needPush)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Updates the seek bar, and especially its max value.

                    updateSeekBar();

                    if((audioService != null) &&
                       isPlayingCurrentPlaylist() &&
                       (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        // A paused service playing this list makes the time blink again.
                        if(blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is expanded again from the resource arrays.
                expandPlaylist();
            }
            else if("com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Loads the playlist from the manager.

                boolean needPush = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist)));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedList = Audio165473_PlaylistManager.getCurrentPlaylist();

                if(loadedList != null)
                {
                    // Same as the loaded case, but the list is not saved here, since
                    // expandPlaylist asks the manager to save after expanding.
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(needPush)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expanding has ended, so the spinner is removed even when no list came back.
                hideRefreshProgress();
            }
            else if(!"com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; of its statuses only ERROR_EXPANDING changes the
                // screen, by removing the spinner.
                String statusName = intent.getStringExtra(
                                        "com.bravemex.ghostsoundringtones.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    // The STATUS extra must be the name of a PlaylistStatus value for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection to {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is reached through the binder's reference; requestCache must come before
            // the status task, which reads the service's items.
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            // CACHE_FILE_NAME is requested every time the service connects: the loaded cache is saved first, and a file already loaded stays as it is.
            cacheService.requestCache(CACHE_FILE_NAME);
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio165473.this;
            cacheTask.execute();

            // The adapter may not exist yet; in that case refreshList hands the service to it when
            // the adapter is created.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setCache(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The rows stop using the cache service once it is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setCache(null);
            }
            cacheHandle = null;
        }
    };

    /**
     * Connection to {@link AudioService}.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Playlist serviceList;

            // The service is reached through the binder's reference and the connection flag is set
            // before any other step.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            // Updates the seek bar to reflect the current status of the audio service.

            updateSeekBar();

            // A service already paused makes the time blink from the start.
            if(audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if((playlist != null) && (audioService != null))
            {
                serviceList = audioService.getPlaylist();

                // When the service holds a non-empty list with the same id, the activity adopts
                // the service's instance so that both share one object and the adapter shows it. A
                // non-empty list with another id is left alone.
                if((serviceList != null) && (serviceList.size() != 0))
                {
                    if(playlist.hasSameId(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Hands this activity's playlist to the service.

                    audioService.setPlaylist(playlist);
                    // An empty or missing service list is replaced by this activity's list,
                    // without starting playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if(pendingRefresh)
                {
                    // A pending play request waits for the connection and then plays track 0.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators follow the stored modes once the service is there.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };

    /**
     * Toggles the visibility of the current time indicator while playback is paused.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        // Each run flips indicatorVisible after using it: from false, the first run hides the time
        // and the second shows it again. BlinkController decides when the runs happen.
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(indicatorVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while the track is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every PROGRESS_UPDATE_MILLISECONDS while the service is playing and stops
        // as soon as it is not; updateSeekBar starts it.
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 shows the time as 0:00 instead of formatting -1.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECONDS);
                    }
                }
            }
        }
    };

    /**
     * Checks the cache state of the playlist items in the background, clearing the cached flag
     * of files that no longer exist, queueing downloads and updating the playing states.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads this activity's playlist and services off the
         * main thread.
         */
        Audio165473 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if(activity.playlist != null)
            {
                if(activity.cacheService != null)
                {
                    // Two settings read once per run: whether cached files are checked on disk,
                    // and whether queued items are downloaded again.
                    final boolean deleteCacheItemsOnChangeConfiguration = CacheSettings.isFileCheckEnabled();

                    final boolean queueCacheItemsOnChangeConfiguration = CacheSettings.isAutoQueueEnabled();

                    if(activity.audioService != null)
                    {
                        final Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                        // When the service does not hold this list, currentItem is the empty
                        // item, so no row counts as current.
                        final boolean serviceHasList = activity.playlist.hasSameId(audioServicePlaylist);
                        // When the service does not hold this list, the empty item is the current
                        // one, so no row matches it.
                        final AudioItem currentItem = serviceHasList
                                                                ? activity.audioService.getCurrentItem()
                                                                : AudioItem.empty();
                        AudioItem audioItem = null;

                        final int count = activity.playlist.size();

                        for(int i = 0; (i < count) && !isCancelled(); i++)
                        {
                            audioItem = activity.playlist.getItem(i);

                            if(audioItem != null)
                            {
                                final String itemId = audioItem.uri;
                                final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                                if(activity.cacheService.hasItem(itemId))
                                {
                                    final CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                    boolean fileExists = false;

                                    // Clears the cached flag if the file is not found.

                                    if(cacheItem.cached)
                                    {
                                        // A cached item keeps its flag only when the file check is
                                        // on, the URI is not empty and the file is at the path the
                                        // service gives. With the check setting off, fileExists
                                        // stays false and the cached flag is cleared.
                                        fileExists = (deleteCacheItemsOnChangeConfiguration &&
                                                      (activity.cacheService != null) &&
                                                      (itemId != null) && (itemId.length() > 0));

                                        if(fileExists)
                                        {
                                            File file = new File(activity.cacheService.getPath(itemId));
                                            fileExists = file.exists();
                                        }

                                        if(!fileExists)
                                        {
                                            activity.cacheService.setItemFlag(itemId, false);
                                            changed = true;
                                        }
                                    }

                                    final CacheItem.CacheState status = cacheItem.state;

                                    // With auto queueing on, queued items that are cacheable and
                                    // not live streams are asked for again.
                                    if(queueCacheItemsOnChangeConfiguration && (status == CacheItem.CacheState.QUEUED))
                                    {
                                        if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        {
                                            activity.cacheService.downloadItem(audioItem.uri, false, false);
                                        }
                                    }
                                    else if(((status == CacheItem.CacheState.PLAYING) ||
                                                    (status == CacheItem.CacheState.STREAMING)) &&
                                               (!serviceHasList || !isCurrentItem))
                                    {
                                        // A row still marked playing or streaming that is not the
                                        // service's current item is set to STOPPED.
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                                // Updates the state of the item being played.

                                if(serviceHasList && isCurrentItem)
                                {
                                    // The current row takes its state from the service: streaming
                                    // or playing while it plays, paused while paused; any other
                                    // state leaves it unchanged.
                                    if(activity.audioService.isPlaying())
                                    {
                                        if(activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if(activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        AudioItem audioItem = null;
                        final int count = activity.playlist.size();

                        for(int i = 0; (i < count) && !isCancelled(); i++)
                        {
                            audioItem = activity.playlist.getItem(i);

                            if(audioItem != null)
                            {
                                final String itemId = audioItem.uri;
                                boolean fileExists;

                                if(activity.cacheService.hasItem(itemId))
                                {
                                    final CacheItem cacheItem = activity.cacheService.getItem(itemId);

                                    // Clears the cached flag if the file is not found.

                                    if(cacheItem.cached)
                                    {
                                        // Without the audio service only the cached flags are
                                        // checked, with the same rule as above.
                                        fileExists = (deleteCacheItemsOnChangeConfiguration &&
                                                      (activity.cacheService != null) &&
                                                      (itemId != null) && (itemId.length() > 0));

                                        if(fileExists)
                                        {
                                            File file = new File(activity.cacheService.getPath(itemId));
                                            fileExists = file.exists();
                                        }

                                        if(!fileExists)
                                        {
                                            activity.cacheService.setItemFlag(itemId, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reports whether any item changed, so onPostExecute can skip the redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // The rows are redrawn only for a run that was not cancelled and changed something.
            if(!isCancelled())
            {
                if(changed)
                {
                    if(activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a status message to the user.
     *
     * @param message message to show.
     */
    private void showToast(String message)
    {
        // One Toast is kept and reused, so a new message replaces the text of the last one; null
        // or empty messages are not shown.
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the given color, or the toolbar theme's color if it is -1, to the controls.
     */
    private void applyColors(int color)
    {
        // -1 takes the tint from whether the toolbar theme is dark; any other value is used as
        // given. When no toolbar theme is found, a -1 keeps the previous activeTint.
        if(color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(themeResId != 0)
            {
                activeTint = ThemeUtils.getTintColor(ThemeUtils.isDarkTheme(this, themeResId));
            }
        }
        else
        {
            activeTint = color;
        }

        // inactiveTint equals activeTint unless a toolbar theme exists to dim it.
        inactiveTint = activeTint;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(themeResId != 0)
        {
            inactiveTint = ThemeUtils.getDimmedTintColor(ThemeUtils.isDarkTheme(this, themeResId), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if(tv != null)
        {
            tv.setTextColor(activeTint);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if(tv != null)
        {
            tv.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if(imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the dim tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if(tv != null)
        {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Ensures that the app has the storage permission before setting a ringtone, notification
     * sound or alarm sound.
     *
     * @param requestCode code identifying the kind of sound to set.
     * @param position position of the track to set.
     */
    private void ensureStoragePermission(final int requestCode,
                                         final int position)
    {
        // The same permission is checked for all three sound types.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The request is stored before anything else, because the permission answer arrives later
        // in onRequestPermissionsResult. That method reads pendingTrackPosition to find the track.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        // Without the permission the request stays stored, because the answer comes later in
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is missing and must be requested.

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Explains why the permission is needed before requesting it again.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored code is used as the request code, so
                                // onRequestPermissionsResult can tell the three sound types apart.
                                ActivityCompat.requestPermissions(Audio165473.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else
            {
                // requestCode is passed as the permission request code for the same reason as in
                // the rationale dialog.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { permission },
                                                  requestCode);
            }
        }
        else
        {
            // Write permission is available.

            switch(requestCode)
            {
                // With the permission already granted, codes 1, 2 and 3 set the track as ringtone,
                // notification sound or alarm sound, and any other code does nothing.
                case 1:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // The request is finished here, so both pending fields go back to -1.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Builds the "listening to" text for a track, with its title, album, artist and year.
     *
     * @param item track to describe.
     *
     * @return the text describing the track.
     */
    private String describeItem(AudioItem item)
    {
        // Example of the bracket: year only gives "Wind (1999)", album and year without artist
        // give "Wind (Dark, 1999)", and a title with none of the three stays "Wind".
        String title;

        // Example: title "Wind", album "Dark" and artist "Ghost" give "Wind (Dark, Ghost)", and a
        // remote item then gets a space and its URI. An item without a title is described by its
        // URI alone. Null input or an empty URI gives an empty text; any other text is passed
        // through listening_to.
        if(item != null)
        {
            title = item.title;

            if((title != null) && (title.length() > 0))
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if(hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if(hasAlbum)
                    {
                        title = title + album;

                        if(hasArtist)
                        {
                            title = title + ", " + artist;
                        }

                        if(hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;

                        if(hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Only a remote item gets its URI appended after the title and bracket.
                if(item.isRemote())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;

                if((uri != null) && (uri.length() > 0))
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        else
        {
            title = "";
        }

        // Empty text stays empty so callers can fall back to the app name.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long cacheTimeMillisecs)
    {
        // The manager rejects saved lists older than cacheTimeMillisecs; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent(
            "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.LOAD",
                                               null,
                                               this,
                                               Audio165473_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME",
                                    SAVED_PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    cacheTimeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows a dialog with the given message, using the same click handler for both buttons.
     *
     * @param description message shown in the dialog.
     * @param onPositiveClick click handler for the dialog buttons.
     * @param onCancel handler for the dialog cancellation.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener onPositiveClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        // The same listener serves OK and Cancel, so callers switch on which button: the positive
        // button goes on with the request and any other clears the stored request.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(description)
                          .setPositiveButton(android.R.string.ok, onPositiveClick)
                          .setNegativeButton(android.R.string.cancel, onPositiveClick)
                          .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Asks the user to allow this app to modify the system settings. The result is processed
     * in {@link #onActivityResult(int, int, Intent)}.
     */
    private void requestSettingsPermission(final int requestCode,
                                           final int position)
    {
        // Stored before the dialog, because onActivityResult resumes from these fields.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write settings screen for this app; code 50
                        // brings the user back to onActivityResult.
                        intent.setData(Uri.parse("package:com.bravemex.ghostsoundringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Sets the user's repeat mode.
     *
     * @param repeatMode repeat mode to set.
     * @param showMessage message to show when the repeat mode is changed, or
     *                    null if no message should be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage)
    {
        // The mode goes to the service, the playlist, the indicator and the preferences;
        // getRepeatMode reads the preferences, so they are the value that persists.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Refreshes the play mode indicator.

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode right after sees the new mode.
                editor.commit();
            }
        }

        if((showMessage != null) && (showMessage.length() > 0))
        {
            showToast(showMessage);
        }
    }

    /**
     * Gets the user's repeat mode from the shared preferences and returns it.
     *
     * @return repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode makes
        // valueOf fail.
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if(prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if(repeatMode == null)
        {
            // Reached only when the preferences object is null; then the playlist, the service or
            // OFF supplies the mode, in that order.
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the user's shuffle mode.
     *
     * @param shuffleMode shuffle mode to set.
     * @param showMessage message to show when the shuffle mode is changed, or
     *                    null if no message should be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage)
    {
        // Choosing shuffle reorders the local list at once; sequential only changes the mode.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffles the service's playlist unless it has the same contents as this one.

                if((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    // The service's list is shuffled separately only when its order differs from
                    // this list.
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode at once.
                editor.commit();
            }
        }

        if((showMessage != null) && (showMessage.length() > 0))
        {
            showToast(showMessage);
        }
    }

    /**
     * Gets the user's shuffle mode from the shared preferences and returns it.
     *
     * @return shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Defaults to SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf fail.
        SharedPreferences prefs = getSharedPreferences("com.bravemex.ghostsoundringtones.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;

        if(prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(shuffleMode == null)
        {
            // Reached only when the preferences object is null; then the playlist, the service or
            // SEQUENTIAL supplies the mode.
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Updates the repeat mode indicator icon.

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF and unknown modes show the repeat icon dimmed; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both in the active tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            switch(repeatMode)
            {
                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current icon and only switches to the active tint.
                case SHUFFLE:

                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isNewUri(String uri)
    {
        // Null is never new. Any URI other than lastFailedUri counts as new.
        return ((uri != null) && !uri.equals(lastFailedUri));
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when
     * the service is playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a list.
        if((audioService != null) && (newList != null))
        {
            Playlist oldList = audioService.getPlaylist();

            if(oldList != null)
            {
                // When the service's list equals the activity's current list, only the player
                // state is copied before the push.
                if(!oldList.equals(playlist))
                {
                    if(!oldList.hasSameId(newList))
                    {
                        // A service list with another id is left untouched and the new list is not
                        // pushed.
                        return;
                    }

                    int oldTrack = oldList.getCurrentIndex();

                    // Finds the service's current track in the new playlist if the old index
                    // does not point to it.

                    if((oldTrack == -1) || !AudioItem.areSame(oldList.getItem(oldTrack), audioService.getCurrentItem()))
                    {
                        // The old index is not trusted when it is -1 or no longer points at the
                        // service's current item; the item is then looked up in the new list,
                        // first as an item and then by URI. Example: the current track at old
                        // index 4 found at index 2 makes 2 the new current index.
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if(serviceTrack != null)
                        {
                            oldTrack = newList.indexOf(serviceTrack);

                            if(oldTrack == -1)
                            {
                                oldTrack = newList.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            oldTrack = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if(newList.isValidIndex(oldTrack))
                    {
                        newList.setCurrentIndex(oldTrack);
                    }
                }

                // The new list takes the service's player state, so rows keep showing the playing
                // track.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Cleared right away, so a cancel arriving after this finds no task to stop.
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The work runs on the handler's looper; the progress dialog is removed before
                    // the information dialog opens.
                    removeDialog(3);

                    final String eol = System.getProperty("line.separator");

                    // Without stream information, or with the shared empty instance, the title is
                    // the item title and the stream section is empty.
                    if((info == null) || (info == TrackInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if(info.getSongTitle().length() > 0)
                        {
                            // A song title from the stream is added after a blank line. Example:
                            // item "Radio" and song "Wind" give "Radio", an empty line and "Wind".
                            trackInfoTitle = item.title +
                                             eol + eol + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Online or offline, then one line each for current and unique listeners,
                        // peak and maximum listeners, and bitrate, separated by the platform line
                        // separator.
                        trackInfoShoutcast =
                                (info.streamStatus != 0
                                 ? getString(R.string.metadata_status_online)
                                 : getString(R.string.metadata_status_offline))
                                        + eol +
                                        getString(R.string.metadata_current_listeners,
                                                  info.currentListeners, info.uniqueListeners) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners,
                                                  info.peakListeners) +
                                        eol +
                                        getString(R.string.metadata_max_listeners,
                                                  info.maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate,
                                                  info.bitrate);
                    }

                    // Artist, album and year are cleared, so their sections are hidden when the
                    // dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Updates the seek bar, the times and the play/pause buttons from the audio service state.
     */
    private void updateSeekBar()
    {
        // Looked up again each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled below.
            if((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from the service and from
                    // progressUpdater map straight onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only after playTrack or onStop cleared titleView, so
                    // a title set from broadcasts is not overwritten on every call.
                    if(titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();

                    if(pos != -1)
                    {
                        setTotalTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // progressUpdater is started only while the service is playing.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECONDS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only changes made by the user seek; changes made by setProgress in code
                        // leave the service alone.
                        if(fromUser && (audioService != null))
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    // This sets the current time.

    private void setCurrentTime(String timeText)
    {
        // The view is looked up once and then kept.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    // This sets the total time.

    private void setTotalTime(String timeText)
    {
        // Looked up once, like the current time view.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows.
        final boolean show = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when the view cannot be found, so it is saved in the instance
        // state.
        statusText = title;

        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void refreshList()
    {
        // The first call creates the adapter with this playlist and row layout and hands it the
        // cache service, which may still be null; later calls only swap the playlist.
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio165473));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row position savePreferences stored, or to 0 when none was
            // stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int listIndex = 0;

            if(prefs != null)
            {
                listIndex = prefs.getInt("listIndex", 0);

                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Plays the first track of the playlist if that was the intention.

            if(pendingRefresh && (playlist != null) && (audioService != null))
            {
                // A pending play starts track 0 when the service is stopped, or when it is paused
                // on a different playlist.
                final boolean refreshingCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !refreshingCurrentPlaylist))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The manager reads the list from its static slot, so setCurrentPlaylist must come before
        // startService.
        Intent savePlaylistIntent = new Intent(
            "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.SAVE",
                                               null,
                                               this,
                                               Audio165473_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME",
                                    SAVED_PLAYLIST_FILENAME);
        Audio165473_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Checks if the audio service is playing the current playlist.
     *
     * @return <code>true</code> if the service and the playlist exist and the service has
     * this playlist, <code>false</code> otherwise.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Compares playlist ids only; the player state is not checked.
        return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Plays the track at the given index of the playlist.
     *
     * @param trackIndex index of the track to play.
     */
    private void playTrack(int trackIndex)
    {
        // The current index is set first so the adapter and the service agree on the track.
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter; a null item or a missing adapter starts nothing.
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next updateSeekBar fetches the new title from the service.
                titleView = null;

                // Without a connection the play intent is also used to bind; with one, the seek
                // bar is updated at once.
                if(!serviceConnected)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void savePreferences()
    {
        // Nothing is saved before the layout manager exists.
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no fully visible row, position 0 is stored.
            if(position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", position);

                    if(playlist != null)
                    {
                        // The player state and current index are saved only when a playlist
                        // exists.
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent(
                "com.bravemex.ghostsoundringtones.Audio165473.PlaylistManager.action.EXPAND",
                                                 null,
                                                 getApplicationContext(),
                                                 Audio165473_PlaylistManager.class);
        // An empty list with this activity's id and stored modes is placed in the manager's slot;
        // the manager fills it from the four resource array ids below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = EXPANDED_PLAYLIST_ID;
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio165473_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILES_RES_ID",
                                      R.array.Audio165473_track_files);
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TITLES_RES_ID",
                                      R.array.Audio165473_track_titles);
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                      R.array.Audio165473_track_descriptions);
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      R.array.Audio165473_track_types);
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.FILENAME",
                                      SAVED_PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not save it.
        expandPlaylistIntent.putExtra("com.bravemex.ghostsoundringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                      true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write settings permission, so the check passes.
        return (Build.VERSION.SDK_INT >= 23)
               ? Settings.System.canWrite(this) : true;
    }

    private void setAsRingtone(final int position, final int ringtoneType)
    {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // set.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final Playlist listPlaylist = playlist;

            if(listPlaylist != null)
            {
                AudioItem item = (listPlaylist.isValidIndex(position))
                                         ? listPlaylist.getItem(position)
                                         : null;

                if(item != null)
                {
                    // Live streams can not be set as sounds.

                    if(item.type.isLiveStream())
                    {
                        // A live stream cannot be set as any sound type; the toast names the type
                        // chosen.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      typeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if(isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // Creates the ringtone by launching the service.

                        Intent intent = new Intent(this,
                                                   SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. Ringtones need a phone; notification and alarm
                        // sounds do not.
                        intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_FOLDER", listPlaylist.folder);
                        intent.putExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // A device without a phone cannot set a ringtone, so a toast explains it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          typeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String typeName(final int ringtoneType)
    {
        String name;

        switch(ringtoneType)
        {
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

                // Only the three RingtoneManager types have a name; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private boolean isCellularPhone()
    {
        // The device has no phone when its phone type is none.

        boolean hasPhone = true;
        // Without a TelephonyManager the device is taken to have a phone.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(phone != null)
        {
            int phoneType = phone.getPhoneType();

            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private void showRefreshProgress()
    {
        // With the refresh item the spinner replaces it and the pending flag is cleared; without
        // the item the request is recorded for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    private void hideRefreshProgress()
    {
        // The plain refresh icon comes back and any deferred spinner request is dropped.
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressActive = false;
    }
}
