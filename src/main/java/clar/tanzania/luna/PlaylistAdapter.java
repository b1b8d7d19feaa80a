/*
 * Binds a Playlist to RecyclerView rows inflated from audio_list_item. Each row shows an item's
 * title and description, and is marked selected when its position is the playlist's current index.
 * Listeners are attached once per holder in onCreateViewHolder, while onBindViewHolder only
 * refills text and selection, so recycled rows keep working without new listeners. Clicks and
 * context-menu requests go to the ItemSelectionListener with the position read when the event
 * fires. setPlaylist swaps the data and rebinds every row, and a null playlist shows zero rows.
 */
package clar.tanzania.luna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist screen: title and description of each track, the current track shown
 * selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Both calls get holder.getAdapterPosition() at event time, which is RecyclerView.NO_POSITION
     * (-1) while the row's position waits for a layout pass.
     */
    public interface ItemSelectionListener {
        void onPlaylistItemSelected(int position);

        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public interface ActivityClassProvider {
        String[] getActivityClassNames();
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemSelectionListener listener;

    /**
     * May be null; getItemCount then reports 0 rows, so onBindViewHolder is not reached with a
     * null playlist.
     */
    Playlist playlist;

    /**
     * The rows need no activity classes, so the provider is not kept.
     */
    public PlaylistAdapter(Context context, ItemSelectionListener listener,
                           ActivityClassProvider activityClassProvider, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ in size and in current index.
        notifyDataSetChanged();
    }

    @Override
    public final TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        // Registering the listener makes the row long-clickable, and a long click then opens this
        // menu; the activity gets the chosen entry in onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                listener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public final void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The highlight changes only when a row is rebound, so a change of current index needs a
        // notify call before it shows.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
