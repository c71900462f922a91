/*
 * Binds a playlist's tracks to list rows and turns taps and long presses on them into callbacks.
 * Each row shows the title, an optional description, a download label and a play/pause icon. The
 * download label comes from the cache handle and appears only while one is set. The icon is driven
 * by the playlist's current index and player state. A long press builds the context menu in two
 * steps: the menu listener adds its items first, then addTrackActions appends the row's own
 * actions, tagged with a group constant and with the row's position as item id. Both setters swap
 * shared state and redraw every row.
 */
package com.bravemex.ghostsoundringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list. The current track's row is marked with the player state, and
 * each row with its download state while the screen has the cache service; a tap plays a track and
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    // Context menu groups of the row's own actions; the item id is the row's position.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Receives the adapter position of a tapped row, and only when the row still has one.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Runs before addTrackActions, so the items it adds come first in the menu.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Stays null until setCache is called; while it is null no row shows a download label.
     */
    private CacheConnectionHandle cache;

    public PlaylistAdapter(Context c, TrackClickListener click, TrackMenuListener menu, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayout = rowLayoutRes;
    }

    /**
     * Every row is redrawn, since any position may now hold another item; a null playlist gives an
     * empty list.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    /** The cache whose download states the rows show; null shows none. */
    public void setCache(CacheConnectionHandle c) {
        cache = c;
        notifyDataSetChanged();
    }

    /** The item at a position, null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item leaves the title blank, hides the description and shows no download label.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Zero means no label. A queued or downloading status wins over an existing cached copy,
        // so a track being fetched again shows the downloading label.
        int cacheText = 0;
        if (cache != null && item != null) {
            CacheItem.CacheState cacheState = cache.getStatus(item.uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                cacheText = R.string.cache_state_downloading;
            } else if (cache.isCached(item.uri)) {
                cacheText = R.string.cache_state_downloaded;
            }
        }
        // Zero is not a resource id, so text is set only when a label was chosen.
        if (cacheText != 0) {
            holder.cache.setText(cacheText);
        }
        holder.cache.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
        // The playlist is not null here, because getItemCount returns 0 without one and
        // RecyclerView binds no rows then.
        boolean current = playlist.isCurrentIndex(position);
        // The activated state marks the current track's row for any state-list background the
        // layout uses.
        holder.itemView.setActivated(current);
        // Every row except the current one counts as Stopped, whatever the player is doing.
        AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Stopped) {
            // INVISIBLE keeps the icon's space in the layout, so the row's other views do not
            // shift when the icon appears.
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            // Any state other than Stopped or Paused shows the play arrow.
            holder.state.setImageResource(state == AudioService.PlayerState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    /** Adds the actions the row's state allows: play, or resume/pause/stop/restart, and the download ones. */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Uses the same rule as onBindViewHolder: only the current row takes the player's state.
        AudioService.PlayerState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        } else if (state == AudioService.PlayerState.Paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        // All four download actions are offered whatever the track's current download state is;
        // live streams get none of them.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cache;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (ImageView) row.findViewById(R.id.track_row_state);
            cache = (TextView) row.findViewById(R.id.track_row_cache);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        public void onClick(View v) {
            // NO_POSITION means the row is being removed or the data changed before the next
            // layout, so the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            menuListener.onCreateTrackMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
