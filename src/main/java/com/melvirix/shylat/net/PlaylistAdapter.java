/*
 * Binds a Playlist to RecyclerView rows and forwards row clicks and context-menu requests, by
 * adapter position, to the two listeners. The playlist may be null, which shows no rows, and
 * setPlaylist swaps it and redraws everything. Each row shows the title, or the uri's last path
 * segment when there is no title. It also shows a description that collapses when empty, and an
 * activated state on the current track while playback is playing or paused.
 */
package com.melvirix.shylat.net;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title, description, the current track marked while it plays. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Swaps the data and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position) {
        // Leaves range checks to Playlist.get, so any out-of-range position yields null.
        return (playlist != null) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new Holder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        String title = item.title;
        if ((title == null) || title.isEmpty()) {
            title = (item.uri != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
        }
        holder.title.setText(title);
        final boolean hasDescription = (item.description != null) && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so rows without a description take no space.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        final AudioService.PlaybackState state = playlist.playbackState;
        // Both conditions are needed: a stopped playlist marks no row, even though it keeps a
        // current index.
        holder.itemView.setActivated((position == playlist.currentIndex())
            && ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused)));
    }

    public class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        Holder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout change is
            // pending, and the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            final int index = getAdapterPosition();
            // The listener runs for every row before the null check, so it also sees positions
            // whose item is missing.
            menuListener.onCreateItemContextMenu(menu, index);
            final AudioItem item = (AudioItem) getItem(index);
            if ((item == null) || (menuListener instanceof AudioPlayer)) { // AudioPlayer handles track info only
                return;
            }
            // The screens handle these groups in onContextItemSelected but never add them.
            if (item.isStreamable() && !item.type.isLive()) {
                // The item id carries the row index so the selection handler can find the track,
                // and the group id tells the actions apart.
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_stop_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            // These four playback entries are added for every item that reaches this point,
            // streamable or not.
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }
}
