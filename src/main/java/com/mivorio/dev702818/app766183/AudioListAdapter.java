/*
 * Feeds a RecyclerView with one row per playlist item, reading titles, the current index and the
 * player state from the Playlist object it holds. A row click reports its position to the select
 * listener, and a long press lets the menu listener fill the context menu. The current row's mark
 * shows the player state: activated while Playing, selected while Paused, plain otherwise. Other
 * rows hide the mark but keep its space.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist; the current track carries a mark coloured by the player state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int trackIndex);
	}

	/**
	 * Adds a row's context menu entries: group = action, item id = row index.
	 */
	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replacing the playlist redraws every row, because positions may no longer match.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// No playlist means an empty list rather than an error.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing or empty title falls back to the uri, as the service's now-playing text does.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		// The description is removed from the layout when empty, so the row shrinks.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		// INVISIBLE rather than GONE keeps the mark's space, so titles line up in every row.
		holder.mark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.mark.setActivated(current && playlist.playerState == AudioService.PlaybackState.Playing);
		holder.mark.setSelected(current && playlist.playerState == AudioService.PlaybackState.Paused);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View mark;

		ViewHolder(View itemView) {
			super(itemView);
			// The row layout must contain row_title, row_description and row_mark views.
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			mark = itemView.findViewById(R.id.row_mark);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the list is changing, and the
			// listener receives that value unchanged.
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
