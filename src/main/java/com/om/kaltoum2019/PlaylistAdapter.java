/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from audio_track_row and filled from
 * the playlist's AudioItem at its position. Its title is bold when the playlist reports that
 * position as current. Row taps and context-menu requests go back through two listener interfaces
 * that carry the row's adapter position, so the owning screen decides what a track index means.
 * The playlist may be null, which shows an empty list. setPlaylist swaps it and redraws every row.
 */
package com.om.kaltoum2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each with its title and description; the current track's title
 * is bold. A tap selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int track);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int track);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Read on every bind and count; may be null, which getItemCount turns into zero rows, so
     * onBindViewHolder is never reached without a playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds everything, since the old and new playlists can differ in
        // size and in which track is current.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not per bind. They read getAdapterPosition when
        // the event happens, so a recycled holder reports the row it shows now, or NO_POSITION
        // (-1) while its row is being removed.
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both typefaces are set on every bind, because a recycled holder may still be bold from
        // the track it showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
