/*
 * Lists the playlist's tracks in a RecyclerView, one row per item, marking the current row as
 * selected with an image of the playlist's playerState. The adapter reads the Playlist it holds
 * each time a row is bound and keeps no copy, so changes show only after a notify; setPlaylist
 * swaps the list and rebinds every row. Row taps and long presses pass the row's adapter position
 * to the two listeners given to the constructor, and either listener may be null.
 */
package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per playlist track: its title, and on the current track an image of the playlist's
 * player state. A tap reports the row to OnTrackClickListener; a long press opens the row's
 * context menu, which OnTrackContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount is then 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null for a missing playlist or an index outside it, so a position that is stale or
        // NO_POSITION (-1) gets no item.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = getItem(position);
        // A missing item shows an empty title rather than leaving text from the row's earlier
        // binding.
        holder.title.setText(item != null ? item.toString() : "");
        // Only the current track shows a state image: play while playing or preparing, pause
        // while paused, none when stopped.
        final AudioService.PlaybackState state = playlist.isCurrent(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space, so titles line up whether or not
            // a row shows a state.
            holder.state.setVisibility(View.INVISIBLE);
        }
        // Bound rows are reused, so the selected flag is set on every bind to clear it from a row
        // that was current before.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            state = view.findViewById(R.id.track_row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed or a data
                // change is pending, and it is passed on as it is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
