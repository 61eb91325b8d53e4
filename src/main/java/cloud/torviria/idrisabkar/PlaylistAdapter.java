package cloud.torviria.idrisabkar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the episodes of a playlist: each row has the title, the date and the cache or playback
 * status of its episode (no status while there is no cache api). A tap reports the row to the {@link ItemClickListener}; a long press
 * builds the row's context menu through the {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The position is the row's adapter position at the time of the tap; it is never
     * RecyclerView.NO_POSITION.
     */
    public interface ItemClickListener {
        void onEpisodeClick(int viewPosition);
    }

    /**
     * The position is passed unchecked, so it can be RecyclerView.NO_POSITION when the row is
     * being removed or rebound.
     */
    public interface ContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int viewPosition);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    /** Null while the cache service is not bound; the rows then show no status. */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    /**
     * Redraws every row. A null playlist gives an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Passing null hides the status of every row.
     */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /** The episode at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        holder.titleText.setText(item.title);

        // A date the parser can't read is shown as the feed wrote it.
        String dateText = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            dateText = date != null
                    ? DateUtils.formatDateTime(context, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH)
                    : item.pubDate;
        }
        holder.dateText.setText(dateText);
        // GONE rather than INVISIBLE, so a row without a date takes no space for it.
        holder.dateText.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);

        // The row the player is on shows its playback state; the others show their cache status.
        String statusText = "";
        if (cacheApi != null) {
            CacheItem.Status status = cacheApi.getStatus(item.uri);
            // Only the player's row is overridden. While playing, a STREAMING status is kept so
            // the row still shows that the audio is not cached.
            if (playlist.isPlayingIndex(position)) {
                if (playlist.playerState == AudioService.State.Playing && status != CacheItem.Status.STREAMING) {
                    status = CacheItem.Status.PLAYING;
                } else if (playlist.playerState == AudioService.State.Paused) {
                    status = CacheItem.Status.PAUSED;
                }
            }
            // Status is null when the cache knows nothing of the uri; the row then shows no
            // status.
            if (status != null) statusText = status.getText(context);
        }
        holder.statusText.setText(statusText);
        // getText may return null, which counts as empty.
        holder.statusText.setVisibility(statusText != null && statusText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView dateText;
        final TextView statusText;

        ViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            statusText = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION while the row is being removed or the data reset; the tap is
                    // then dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) itemClickListener.onEpisodeClick(position);
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onBuildContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
