package com.nortaLin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list, each from the screen's row layout: title and description,
 * and the current track marked (bold, with the playlist's player state). A tap goes to the click listener. A long press raises the row's
 * context menu here (no screen registers the list for one): the screen's own entries (groups 1-6),
 * then the player and download entries (groups 11-19), each with the list position as item id.
 * The framework hands their clicks to the screen's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface AdapterClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface AdapterContextListener {
		void buildContextMenu(ContextMenu menu, int position);
	}

	// The screens' context groups for the player and the download cache (10 + 1 to 9).
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_FROM_HERE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	private final Context context;
	private final AdapterClickListener clickListener;
	private final AdapterContextListener contextListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public TrackListAdapter(Context context, AdapterClickListener clickListener,
			AdapterContextListener contextListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((RowHolder) holder).bind(getItem(position), playlist.isCurrentIndex(position) ? playlist.playerState : null);
	}

	private void addPlayerEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		boolean cacheable = CacheSettings.isCacheEnabled() && item.isDownloadable() && !item.type.isLiveStream();
		if (cacheable) {
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		menu.add(GROUP_PLAY_FROM_HERE, position, 0, R.string.audio_context_menu_play_from_here);
		menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
		if (cacheable) {
			menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	private class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		private final TextView titleText;
		private final TextView descriptionText;
		private final TextView stateText;

		RowHolder(View row) {
			super(row);
			titleText = (TextView) row.findViewById(R.id.title_text);
			descriptionText = (TextView) row.findViewById(R.id.description_text);
			stateText = (TextView) row.findViewById(R.id.track_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		/** The state is the player's for the current track, and null for every other row. */
		void bind(AudioItem item, AudioService.State state) {
			titleText.setText(item == null ? "" : item.title);
			titleText.setTypeface(null, state != null ? Typeface.BOLD : Typeface.NORMAL);
			stateText.setText(state != null ? state.name() : null);
			stateText.setVisibility(state != null ? View.VISIBLE : View.GONE);
			String description = item == null ? null : item.description;
			descriptionText.setText(description);
			descriptionText.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			contextListener.buildContextMenu(menu, position);
			addPlayerEntries(menu, position);
		}
	}
}
