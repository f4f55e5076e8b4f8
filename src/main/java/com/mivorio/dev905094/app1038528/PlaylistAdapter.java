/*
 * Each bind picks the row's state text from the playlist's current index and player state, or from
 * whether a file exists at the cache path for the track's URI. The playlist can be replaced at any
 * time through setPlaylist, which redraws every row. While no playlist is set, the list has no
 * rows and getItem answers null. Taps and context-menu requests are passed on with the row's
 * adapter position, and the screen turns that position back into a track.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * One row per track of a playlist: its title, description and state (the player's on the current
 * row, "Downloaded" where a cached copy is on disk). Rows report taps and build context menus
 * through the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row. The layout must hold views with the ids title, description and
     * state, because RowHolder looks them up and uses them without a null check.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the current index and the cached files of the new playlist
        // can differ on any row.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This bind has no null check on the playlist. getItemCount answers 0 without one, so
        // RecyclerView asks for no bind in that case.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The state starts empty on every bind, so a recycled row never keeps the state text of
        // the track it showed before.
        String state = "";
        // The current row shows the player state even when a cached copy exists; "Downloaded"
        // appears only on other rows, and only for downloadable items whose file is on disk.
        if (playlist.isCurrentIndex(position)) {
            state = playlist.playerState.name();
        } else if (item.isDownloadable()
                && new File(AudioCacheMap.EMPTY.generatePath(item.uri)).exists()) {
            // The disk check runs on each bind, against the path that the EMPTY cache map
            // generates for the item's URI.
            state = context.getString(R.string.downloaded);
        }
        holder.state.setText(state);
        // Selection is set on every bind, both on and off, so a recycled row loses the highlight
        // when it no longer holds the current track.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (TextView) row.findViewById(R.id.state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // follows any inserts or moves made since. RecyclerView gives NO_POSITION (-1)
                    // for a row that is being removed, and that value is passed on as it is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo info) {
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
