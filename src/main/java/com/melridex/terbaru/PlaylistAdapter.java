/*
 * Adapts a Playlist to a RecyclerView. onCreateViewHolder inflates a row and RowHolder caches its
 * two TextViews once, onBindViewHolder then fills them for each position, and recycled holders are
 * refilled in place. Taps and context-menu requests reach the listeners through the holder, which
 * looks up its current position at that moment. setPlaylist swaps the data and redraws every row,
 * and a null playlist shows no rows.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout (TextViews row_title and
 * row_description; the description is hidden when empty, the current track's title is bold).
 * A tap on a row and the building of its context menu are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreateListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuCreateListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, null when there is none.
     */
    public Object getItem(int position) {
        // Null-safe like getItemCount, so callers may ask before any playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but with false because
        // RecyclerView attaches the view itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is not null here.
        AudioItem item = playlist.getItem(position);
        // A missing item or missing text becomes an empty string, so setText never gets null and
        // the length check below has a value to test.
        String title = item != null && item.title != null ? item.title : "";
        String description = item != null && item.description != null ? item.description : "";
        // The row layout may lack either view, in which case findViewById gave null.
        if (holder.title != null) {
            holder.title.setText(title);
            // Both styles are set because a recycled holder would otherwise keep the bold of the
            // row it showed before.
            holder.title.setTypeface(null, playlist.isCurrentAt(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // GONE rather than INVISIBLE, so a row with description "" collapses to just its
            // title.
            holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time, so it stays right after inserts or moves;
                // during a pending removal it can be RecyclerView.NO_POSITION.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
