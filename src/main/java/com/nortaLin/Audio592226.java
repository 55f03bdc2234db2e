/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of each track. The in-memory playlist comes from one
 * of two places. A playlist that is not expandable is built straight from resource arrays. An
 * expandable one is loaded or expanded by the Audio592226_PlaylistManager service, which sends its
 * results back as local broadcasts. onCreate builds the views and starts the playlist work,
 * onStart binds both services and registers the three receivers, and onStop saves the playlist,
 * unbinds and unregisters, so those calls must stay paired. The activity keeps its playlist in
 * step with the service's playlist, and the seek bar, title and buttons follow the service's
 * broadcasts. Long-press menu actions set a ringtone, notification or alarm sound after a
 * write-settings and storage-permission flow. The track info dialog loads metadata in background
 * tasks and returns to the UI thread through the handler.
 */
package com.nortaLin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the player buttons and the adapter callbacks, so
 * TrackListAdapter sends row taps (onPlaylistItemClick) and long-press menu building
 * (buildContextMenu) back here.
 */
public class Audio592226 extends AndromoActivity 
		implements View.OnClickListener, TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterContextListener {

	private static boolean enabled = true;
	
	/**
	 * Shared by every instance of this activity; used only to answer isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	// Background color taken from the toolbar swatch.
	private int toolbarColor;
	
	// Receiver for audio playback status updates.
	private AudioServiceReceiver audioReceiver;
	// Receiver for ringtone save status updates.
	private SetRingtoneReceiver ringtoneReceiver;
	// Receiver for playlist load and expand status updates.
	private PlaylistManagerReceiver playlistReceiver;
	// The local broadcast manager used to register the receivers.
	private LocalBroadcastManager broadcastManager;

	// Request codes used when requesting permissions.
	private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * The values 1 to 3 equal the context-menu group ids added in buildContextMenu.
	 * onContextItemSelected passes the group id straight through as the permission request code,
	 * so changing one side without the other breaks the mapping to ringtone, notification and
	 * alarm types.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	// Bookkeeping for pending permission requests.
	private int pendingRequestCode = -1, pendingPermissionIndex = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming the pending ringtone request. It is kept apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
	 * share actions reuse it.
	 */
	int appNameResId = -1;
	
	// Player type used to play the audio, read from the preferences.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so quick repeated shuffle or repeat taps replace the
	 * shown text instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB white with 0xDF alpha until applyToolbarColors replaces both values. accentColor tints
	 * active controls and defaultIconColor tints the shuffle and repeat indicators when they are
	 * off.
	 */
	private int accentColor = 0xDFFFFFFF, defaultIconColor = 0xDFFFFFFF;

	/**
	 * Set from the return value of bindService, so onStop unbinds only a bind that actually
	 * started.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection reports the service. Each user checks for null and falls back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	
	// The audio service and its connection state.
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Filled in by audioConnection and cleared in onDestroy. Every use checks for null because the
	 * bind is asynchronous.
	 */
	private AudioService audioService;
	// Flags to enable individual context menu items.
	private boolean ringtoneEnabled = true, notificationEnabled = true, 
			alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
	/**
	 * Flipped on every tick of blinkTimer so the current-time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	// Widgets used to indicate playback status and time.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * Created on the main thread with the activity. Background task callbacks post through it so
	 * dialog and view work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Started each time the cache service connects and cancelled in onStop. The task checks
	 * isCancelled between playlist items.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// The track index to play when started with an auto play intent.
	private int autoPlayTrack = -1;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
	 * against the no_track string to decide whether the title may be cleared or refreshed.
	 */
	private String statusText;
	/**
	 * Saved to and restored from the instance state bundle. A live stream whose uri equals this
	 * value skips the metadata fetch in onPrepareDialog and shows only its title and description.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Lowercases the literal, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Color.WHITE is treated as "no palette accent". In that case the accent comes from the
	 * toolbar theme's control color, and if the theme attribute is missing, accentColor keeps its
	 * previous value. The inactive icon color is then derived from the resulting accent. Each view
	 * is looked up and null-checked because the controls layout may not have been inflated.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == Color.WHITE) {
			// Get the accent color from the toolbar theme.
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			// Use the accent color detected from the palette.
			accentColor = accent;
		}
		// Without a toolbar theme the inactive indicators use the accent color itself.
		defaultIconColor = accentColor;
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		// These locals shadow the view fields of the same names, so the cached field references
		// are neither read nor set here.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView sheetPrevButton = (ImageView) findViewById(R.id.prev);
		if (sheetPrevButton != null) {
			sheetPrevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView sheetNextButton = (ImageView) findViewById(R.id.next);
		if (sheetNextButton != null) {
			sheetNextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}
	
	/**
	 * True while the track info dialog is showing. It is saved in the bundle, and after recreation
	 * it makes onCreate request a playlist with a max age of zero.
	 */
	boolean showingTrackInfo;
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// The order below matters. Controls and the recycler must exist before saved state calls
		// setTrackTitle and before the playlist is built and attached to the adapter.
		super.onCreate( savedInstanceState );
		
		// Get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio592226_activity_title);

		// Connect the audio controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id set in its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The fields are still null on a fresh instance. setPlayButtonVisible also looks them up
		// lazily if this lookup fails.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat all route to onClick, which dispatches on the view
		// id.
		ImageButton sheetPrevButton = (ImageButton) findViewById(R.id.prev);
		if (sheetPrevButton != null) {
			sheetPrevButton.setOnClickListener(this);
		}
		ImageButton sheetNextButton = (ImageButton) findViewById(R.id.next);
		if (sheetNextButton != null) {
			sheetNextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Connect the recycler and layout manager.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The list size does not change with row content, so the RecyclerView can skip relayout of
		// itself when rows change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this );
		playlistView.setLayoutManager(layoutManager);

		// Get the app title for later use.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Also becomes true when a track info fetch was pending at save time, so a restored fetch
		// gets a fresh playlist even though no info dialog was open yet.
		boolean isTrackInfoOpen = false;
		if (savedInstanceState != null) {
			// Restore the showingTrackInfo state.
			showingTrackInfo = isTrackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		
			// Restore a pending track info request.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A restored pending item means the progress dialog was up. That dialog reopens and
			// resumes the fetch in onPrepareDialog.
			if (pendingTrackItem != null) {
				isTrackInfoOpen = true;
			}

			// Get any track info data that might have been saved.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the current track status text.
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back on the title view before the service reconnects and
			// updates it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// The options menu is rebuilt after recreation, so the refresh-item state must
			// survive. onCreateOptionsMenu reads both flags.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an auto play intent.
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is honoured only on a fresh creation. After a rotation savedInstanceState
			// is non-null, so the value becomes -1. For example, an intent carrying AutoPlayTrack
			// 2 plays track 2 once the service connects, and does not play it again after the
			// screen turns.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared before any playlist work. When true, onServiceConnected and
		// refreshPlaylistAdapter start track 0.
		playlistPending = false;
		// If the manager is already loading or expanding, no second request is sent; its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if (!Audio592226_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio592226_track_types,
					R.array.Audio592226_track_files);
			// Expandable playlists get the refresh menu item and are read from the saved JSON file
			// through the manager, asynchronously.
			if (playlistExpandable) {
				needRefresh = true;
				// When track info is showing, load without allowing the saved playlist to be older than zero;
				// otherwise allow a saved playlist up to one day old.
				long maxAge;
				if (showingTrackInfo || isTrackInfoOpen) {
					maxAge = 0;
				}
				else {
					maxAge = Audio592226_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
				}
				loadPlaylist( maxAge);
			}
			else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio592226/playlist_3";
				Playlist.PlaylistExpander tracks = expander.addTracks( this, 
						R.array.Audio592226_track_files,
						R.array.Audio592226_track_titles,
						R.array.Audio592226_track_descriptions, 
						R.array.Audio592226_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the activity preferences through getShuffleMode and
				// getRepeatMode, so a rebuilt list keeps the user's last choices.
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				// Set the adapter.
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start the flag is computed here. On recreation it was already restored
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio592226_track_types,
						R.array.Audio592226_track_files);
				needRefresh = playlistExpandable;
			}
			// Start the progress indicator.
			if (Audio592226_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded into lastRotation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// Set the default colors.
		applyToolbarColors(Color.WHITE);
	}
	
	@Override
	protected void onToolbarSwatchReady(int background, int accent) {
		// Apply the toolbar background color.
		if (background != Color.WHITE) {
			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Apply the toolbar color scheme.
		applyToolbarColors(accent);
	}
	
	@Override
	public void onStart() {

		// The player type is read on every start, so a changed preference applies after returning
		// to this screen.
		super.onStart();

		// Get the player type to use when playing any audio.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service, which runs independently of the activity.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.nortaLin.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A false return leaves cacheBound false, so the next onStart retries and onStop does
			// not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up the receiver intent filters and register the receivers.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.nortaLin.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.nortaLin.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.nortaLin.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.nortaLin.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.nortaLin.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.nortaLin.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.nortaLin.Audio592226.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Update the player controls.
		updateSeekBar();
	}
	
	/**
	 * Whether the track list needs expansion by the playlist manager. It is decided in onCreate or
	 * restored from the bundle, and it gates the refresh, load and save paths.
	 */
	private boolean playlistExpandable;

	@Override
	protected void onRestart() {
		
		// Acts only for expandable playlists. It reads the manager's persisted status. EXPANDED
		// starts a fresh expansion and returns; SAVED reloads the saved file with the default max
		// age; any other status does nothing here.
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			// Use the playlist status to determine what action to take at this point.
			PlaylistStatus playlistStatus = Audio592226_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// Load the playlist with a one day max age parameter.
				loadPlaylist( Audio592226_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean configChanging;
	@Override
	public void onPause() {
		super.onPause();
		// Stores the top visible row and the current track in the activity's own preferences, so
		// restoreListPosition can scroll back later.
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// A save is skipped while the manager is saving or expanding, because expandPlaylist asks
		// the manager to save after expanding.
		if (playlistExpandable && !Audio592226_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist in case it has changed.
			savePlaylist();
		}

		// Cancels the sync so it cannot touch the cache service after the unbind below. The task's
		// loop stops at the next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The blink ends with the binding; the reconnect in onStart starts it again while paused.
		stopBlink();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregister the broadcast receivers.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear view refs.
		trackTitleView = null;
		seekBar = null;
		// Stop the refresh animation.
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and drops the pending item so no callback reopens a dialog
		// for a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save a pending track info request.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise no
		// TrackInfoScrollY entry is written and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the current track info text strings.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save the last known status text.
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Builds a playlist skeleton with the id and modes but no tracks and hands it to the manager
	 * through its static setter. It then starts an EXPAND request with the four resource array
	 * ids. The manager answers with PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver stops
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		// Expand and save the playlist.
		Intent intent = new Intent("com.nortaLin.Audio592226.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio592226_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio592226/playlist_3";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// Hand the playlist to the PlaylistManager.
		Audio592226_PlaylistManager.setCurrentPlaylist(expander.build());
		// Add the extras.
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592226_track_files);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592226_track_titles);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592226_track_descriptions);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592226_track_types);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592226_playlist.json");
		// Because the manager saves after expanding, onStop skips its own save while an expansion
		// is running.
		intent.putExtra("com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start the progress indicator.
		startRefreshAnimation();
	}
	
	// The in-memory copy of the playlist.
	private Playlist playlist;
	// The playlist view and its layout manager.
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
	 * the saved row. Playback is decided only when the service is already connected; otherwise
	 * onServiceConnected makes the same decision. In the condition, && binds tighter than ||, so a
	 * track plays when the service is stopped, or when it is paused on a different playlist. For
	 * example, with autoPlayTrack 3 and the service paused on this same list, nothing starts and
	 * autoPlayTrack still resets to -1.
	 */
	private void refreshPlaylistAdapter() {
		
		if(playlistView == null) {
			return;
		}
		
		// Attach the adapter to the list view.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new TrackListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio592226 ));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll list to the saved position.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isMyPlaylist) {
					playTrack( autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an auto-play request, playback starts only if track 0 was requested
				// through playlistPending.
				if (!playlistPending) {
					return;
				}
				boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && ! isMyPlaylist) {
					playTrack( 0);
				}
			}
			playlistPending = false;
		}
	}

	/**
	 * The item whose details are being fetched. It is set before the progress dialog is shown,
	 * consumed by onPrepareDialog, parcelled across recreation and cleared when the fetch finishes
	 * or is cancelled.
	 */
	AudioItem pendingTrackItem;
	// Background task retrieving track info.
	ShowTask trackInfoTask;

	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}

		// Play the selected track.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local current index, hands the whole playlist to the service with a cleared error
	 * count and continue-playback off, and sends a play intent carrying TRACK_INDEX. If the
	 * service is not bound yet, the same intent is used to bind, and the seek bar waits for
	 * onServiceConnected. This needs playlistView from onCreate. If the adapter has no item at the
	 * position, only the index changes.
	 */
	private void playTrack( int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.nortaLin.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clear the trackTitleView reference, as the status text should change now.
			trackTitleView = null;
			// Marks a bind in progress so onStart does not start a second one before the
			// connection arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update the seek bar now.
			updateSeekBar();
		}
	}
	
	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE entries under a fixed file name. This is separate
	 * from getPreferences, which stores the list position for this activity only.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.nortaLin.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, to the local playlist, to the icon and to preferences, in
	 * that order. commit writes synchronously, so getRepeatMode sees the new value at once. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage) {
		
		if (audioService != null) {
			audioService.setRepeatMode( mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon( mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast( toastMessage);
		}
	}
	
	/**
	 * Shuffles the local list first. The service's list is shuffled only if no local list exists
	 * or the service holds a list in a different order, so one list shared by both is not shuffled
	 * twice. The chosen mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon( mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast( toastMessage);
		}
	}
	
	/**
	 * getSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist and
	 * service fallbacks apply only when no preferences object is returned. valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Try to use the repeat mode from the preferences.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Try to use the shuffle mode from the preferences.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	/**
	 * Reads the row index written by saveListPosition. Row 0 is used when nothing has been saved
	 * yet.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// The index of the top row; default to 0 if nothing.
			int top = prefs.getInt("listIndex", 0); 
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
	}
	
	/**
	 * Runs from onPause and before a refresh. The player state and current index are written
	 * together with the scroll position in one commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			if (top == RecyclerView.NO_POSITION) {
				top = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// Store the top row index.
					edit.putInt("listIndex", top);
					// Save the player state and track index if a playlist exists.
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
		
	}
	
	// Toggles the visibility of the current time while blinking.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flip the blink state for the next time.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId = 0;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(menuId); 
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuId); 
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		
		switch (item.getItemId()) {
			// Always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves the scroll position before expansion replaces the list, so
			// refreshPlaylistAdapter scrolls back to the same row afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// Builds the share text from the first source that yields one: the service's
			// now-playing text (unless empty or equal to no_track) with the item uri appended for
			// web items, then the current playlist item, then the app name. For example,
			// now-playing text "Intro" on a web item with uri U gives the listening_to text for
			// "Intro", a space, and U.
			case R.id.share: {
				String itemTitle = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					// Something is playing, so use its now playing text.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						itemTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl()) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}
						itemTitle += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					itemTitle = describeTrack(playlist.getCurrentItem());
				}
				if (itemTitle.length() == 0) {
					itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				// Fire the share intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// Returning false lets the superclass see the shuffle selection as well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				break;
		}
		// Handled items return true; others go to the superclass.
		return result ? result : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. State changes
	 * update the title, time, play or pause button and blink: Preparing and Stopped reset the time
	 * to 0:00, Playing restarts seek updates, and Paused starts blinking. The rows are then
	 * redrawn so each row can show the current state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if (!isPlayingOurPlaylist()) {
				// Ignore status updates if some other list is being used.
				return;
			}
			else if ("com.nortaLin.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.nortaLin.extra.STATE");
				intent.getIntExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// true shows the pause button, because setPlayButtonVisible treats its
						// argument as "is playing".
						setPlayButtonVisible(true);
						stopBlink();
						// Reset the elapsed time display to zero.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Clear the current position indicator.
						if (seekBar == null) {
							seekBar = (SeekBar) Audio592226.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonVisible(false);
						stopBlink();
						// Clear the status title unless it already shows "No track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");						
						}
						break;
					case Playing:
						updateSeekBar();
						setPlayButtonVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtonVisible(false);
						startBlink();
						break;
					default:
						break;
				}
				// Update the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.nortaLin.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, which is the case between
				// onStop and the next updateSeekBar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.nortaLin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.nortaLin.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A real text is blanked when the
				// service is stopped and the title does not already show no_track. For example,
				// text "Song" arriving while Stopped and the title shows "Song" leaves the title
				// empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// When stopped, keep the status text empty unless it already shows "No track".
					if (audioService != null) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.nortaLin.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.nortaLin.broadcast.ERROR".equals(action)) {
				// Show the error message if one has been set.
				String text = intent.getStringExtra("com.nortaLin.extra.ERROR_MESSAGE");
				// A null message keeps the current title.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.nortaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.nortaLin.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * True only when both sides exist and the local playlist matches the one the service holds.
	 * Most UI updates depend on this.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);				
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);				
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);				
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);				
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);				
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		Intent intent = null;

		// The menu item id is the track position.
		int position = menuItem.getItemId();
		if (position == -1) { 
			return super.onContextItemSelected( menuItem);
		}
		
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 1:
				if(ringtoneEnabled) {
					// Below API 23 canWriteSettings is always true, so the flow goes straight to
					// the storage permission check.
					if (canWriteSettings()) {
						requestPermissionFor(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			case 2:
				if(notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionFor(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionFor(groupId, position);
					} else {
						requestWriteSettings(groupId, position);
					}
				}
				break;
			case 4:
				if(shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemTitle = describeTrack(audioItem);
							// describeTrack's output is checked for emptiness before falling back
							// to the app-name text.
							if (itemTitle.length() == 0) {
								itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Show the track info.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Only the pending item is recorded here. showDialog triggers
						// onPrepareDialog, which starts the background fetch.
						pendingTrackItem = item;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			case 11:
				// Download the track and play it when done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and items that are not downloadable are skipped silently.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent below gets its own request code from
						// RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist; 
						String trackTitle = audioItem.title;

						// The play intent travels inside a PendingIntent together with the
						// playlist id, the manager prefix and an intent to reload the playlist
						// from its JSON file. It is handed to the cache service directly, or
						// through a DOWNLOAD intent with AUTOPLAY set to true when the cache
						// service is not bound.
						Intent audioIntent = new Intent("com.nortaLin.audio.action.PLAY", null, this,
								AudioService.class);
						audioIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.nortaLin.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.nortaLin.extra.PLAYLIST_MANAGER_PREFIX", Audio592226_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							audioIntent.putExtra("com.nortaLin.extra.TITLE", trackTitle);
						}
						// Intent to reload the playlist from disk.
						Intent loadIntent = Audio592226_PlaylistManager.createLoadIntent(this, 
								"Audio592226_playlist.json");
						audioIntent.putExtra("com.nortaLin.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (downloadIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, downloadIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra( "com.nortaLin.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra( "com.nortaLin.extra.AUTOPLAY", true);
								cacheIntent.putExtra( "com.nortaLin.extra.AUTOPLAY_INTENT", downloadIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track only.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Queues the download with no play intent; without a bound cache service, an
					// intent with AUTOPLAY false is sent instead.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra( "com.nortaLin.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra( "com.nortaLin.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancel the download.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the track at the position.
			case 14:
				playTrack( position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack( position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the current track.
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the item at the position is the current track
					// of the service's playlist; otherwise the selection does nothing.
					if (playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop the current track.
				if (audioService != null && playlist != null) {
					if (playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback seeks back to 0 and the cached size is reset
					// to 0. For any other item only the cached size is reset, and only when the
					// cache service is bound. Rows are redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						// Update the list.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached track file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.nortaLin.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra( "com.nortaLin.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( menuItem);
		}
		// Every handled group consumes the event.
		return true;
	}
	
	/**
	 * Stores the code and position first, because onRequestPermissionsResult receives only the
	 * request code. With the permission already granted, the matching ringtone type is set at once
	 * and the pending pair is cleared. For example, group 2 at position 5 calls setRingtone(5,
	 * TYPE_NOTIFICATION). Otherwise a rationale dialog or the system request runs and the result
	 * arrives later.
	 */
	private void requestPermissionFor(int requestCode, final int permissionIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = permissionIndex;
		if (ContextCompat.checkSelfPermission(Audio592226.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain the request first if needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio592226.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves both dialog buttons, so it switches on which.
						// Only the positive button keeps the pending pair and asks the system.
						switch (which){
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel the attempt.
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio592226.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel the attempt.
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(Audio592226.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}
		// The permission was already granted so just use it.
		switch(requestCode){
		case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			setRingtone( permissionIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
			setRingtone( permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
			setRingtone( permissionIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Reset the pending request once handled.
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * The positive listener is attached to both the OK and Cancel buttons; callers tell the two
	 * apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener){
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
		case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {             
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// Reset the pending request once handled.
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package. On return,
	 * onActivityResult checks again and continues with requestPermissionFor using the stored code
	 * and position.
	 */
	private void requestWriteSettings(int requestCode, final int permissionIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = permissionIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:{
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Open the system screen to grant the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel the attempt.
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Can be called from a background task's callback, so the task and pending references are
	 * cleared right away and the dialog work is posted to the UI thread. A result that is not the
	 * empty LoadedPlaylist adds the song title after a blank line and builds five lines of stream
	 * status. Artist, album and year are always blank here, so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final LoadedPlaylist result) {
		// Clear the track info task.
		trackInfoTask = null;
		// Clear the pending AudioItem reference.
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					if (result != null && result != LoadedPlaylist.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Show the stream status metadata.
						trackInfoShoutcast = 
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
								newline + 
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								newline + 
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newline + 
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newline + 
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Set the description.
					trackInfoDescription = item.description;
					// Initialize the scroll position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					
					showDialog(TRACK_INFO_DIALOG_ID);
					
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}
	 
	/**
	 * For example, with lastBadHtml null any non-null uri counts as changed, and a null uri never
	 * does.
	 */
	private boolean isTrackInfoChanged(String url) {
		// True if the url is non-null and differs from the last known bad one.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Inflated fresh each time onCreateDialog builds the info dialog; read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, restored after recreation and reset to 0 for each new
	 * item.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Dialog IDs.
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater vi = LayoutInflater.from(this);
				trackInfoView = vi.inflate( R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog( id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// showingTrackInfo must be true, so after restore the reopened dialog is filled from the
		// saved strings.
		if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				}
				else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist field.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
						
			// Album field.
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
						
			// Year field.
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
						
			// Shoutcast stream status metadata.
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
						
			// Description field.
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					// Restore the scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		// Start retrieving the track info.
		else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				// Live streams read stream metadata with StreamInfoTask, unless the uri equals
				// lastBadHtml, in which case only the title and description are shown. A failed
				// fetch clears the task state and posts the error runnable.
				if ( item.type.isLiveStream()) {
					if (isTrackInfoChanged(item.uri)) {
						pendingTrackItem = item;
						LoadedPlaylistListener listener = new LoadedPlaylistListener() {
							@Override
							public void playlistLoaded(String urlString, LoadedPlaylist result) {
								showTrackInfo(item, result);
							}

							@Override
							public void playlistLoadFailed(String urlString) {
								trackInfoTask = null;
								pendingTrackItem = null;
								handler.post(new Audio592226TrackInfoErrorRunnable(Audio592226.this));
							}
						};
						// Read the stream metadata in the background.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, LoadedPlaylist.empty());
					}
				}
				else {
					// Other items use AssetInfoTask for bundled assets and RemoteInfoTask for
					// everything else; both report through Audio592226TrackInfoLoadCallback.
					pendingTrackItem = item;
					LoadedPlaylistListener listener = new LoadedPlaylistListener() {
						@Override
						public void playlistLoaded(String urlString, LoadedPlaylist result) {
							showTrackInfo(item, result);
						}
					};
					// A turned screen's list may still be loading; its arrival starts this load.
					if (item.isAsset() && playlist == null) {
						return;
					}
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Audio592226TrackInfoLoadCallback(this, item));
						trackInfoTask = assetTask;
						try {
							String file = item.uri;
							String assetFolder = playlist.folder;
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3" as it is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								file = assetFolder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadedPlaylist.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio592226TrackInfoLoadCallback(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}
	
	private TrackInfoTask cacheMonitor;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_WRITE_SETTINGS){
			if(canWriteSettings()){
				// Continue with the pending request, if any.
				if(pendingRequestCode != -1 && pendingPermissionIndex != -1) {
					requestPermissionFor(pendingRequestCode, pendingPermissionIndex);
				}
			} else {
				// Clear the pending request.
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Brings the cache service's records in line with the files on disk and with what the audio
	 * service is playing. It reads owner's fields from a background thread, so owner must be set
	 * before execute, which cacheConnection does. It returns true if any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio592226 owner;
		
		@Override
		protected final Boolean doInBackground(Void[] params) {

			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if ( ownerPlaylist != null && owner.cacheService != null) {
				// Get the cache preference values.
				boolean alwaysCache = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			
				if (owner.audioService != null) {
					// Get the track item currently playing, if it is in our playlist.
					boolean isMyPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service is not on this playlist, AudioItem.empty() is the item
					// compared against, so no row is treated as current.
					AudioItem currentItem = isMyPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						String url = trackItem.uri;
						boolean current = trackItem.matches( currentItem);
						if (owner.cacheService.isTrackedItem( url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem( url);
							// A cached flag survives only if caching is enabled and the file
							// exists. For example, with caching disabled every cached flag is
							// cleared.
							if (cacheItem.cached) {
								// Clear the flag if the cached file is missing.
								if (!(alwaysCache && owner.isCachedFilePresent(cacheItem.fileName))) {
									owner.cacheService.setItemFlag( url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								if (alwaysCache && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.cacheService.setItemFlag( url, true);
								}
								else {
									owner.cacheService.setItemState( url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status state = cacheItem.state;
							// Auto download re-queues queued items that are downloadable and
							// not live streams.
							if (autoDownloadEnabled && state == CacheItem.Status.QUEUED) {
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									owner.cacheService.queueDownload(trackItem.uri);
								}
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
									&& (!isMyPlaylist || !current)) {
								owner.cacheService.setItemState( url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// Reflect the service state on the current item.
						if (isMyPlaylist && current) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState( url, CacheItem.Status.STREAMING);
								}
								else {
									owner.cacheService.setItemState( url, CacheItem.Status.PLAYING);
								}
							}
							else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								owner.cacheService.setItemState( url, CacheItem.Status.PAUSED);
							}
							changed = true;
						}
					}
				}
				else {
					// Without the audio service only the cached flag and downloaded state are
					// reconciled; playback states are left as they are.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						String url = trackItem.uri;
						if (owner.cacheService.isTrackedItem( url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem( url);
							if (cacheItem.cached) {
								if (alwaysCache && owner.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setItemFlag( url, false);	
							}
							else {
								if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (alwaysCache && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.cacheService.setItemFlag( url, true);
								}
								else {
									owner.cacheService.setItemState( url, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Update the track views.
			if (!isCancelled() && changed && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE disables the
	 * ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a phone radio exists when the type is
	 * ringtone. Each failure shows its own toast. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type){
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex( position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if ( audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
							.show();
					}
					else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
				.show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// True if the cached file with the given name exists.
	private boolean isCachedFilePresent(String fileName) {
		// A null or empty name returns false without touching the disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemFilePath(fileName)).exists();
	}
	
	// Hands the updated playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist updated) {
		// When the service's list differs from the local one but matches the updated list, the
		// service's current track is located in the updated list, first by item and then by uri. A
		// service list that does not match returns early without a handover. For example, if the
		// service's index 4 no longer holds the playing item and that item is found at 2, the
		// updated list's current index becomes 2. The player state is then copied over, and the
		// updated list goes to the service.
		if (audioService != null && updated != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.matches( updated)) {
						return;
					}
					int newPlaying = servicePlaylist.getCurrentIndex();
					if ( newPlaying == -1 
							|| !AudioItem.areSame( servicePlaylist.getItem( newPlaying), audioService.getCurrentItem())) {
						// Find the index of the item the service is playing.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newPlaying = updated.indexOf( item);
							if (newPlaying == -1) {
								// Try to match the url.
								newPlaying = updated.indexOfUri(item.uri);
							}
						}
						else {
							newPlaying = -1;
						}
					}
					if (updated.isValidIndex( newPlaying)) {
						updated.setCurrentIndex( newPlaying);
					}
				}
				updated.playerState = audioService.getState();
			}
			audioService.setPlaylist( updated);
			audioService.errorCount = 0 ;
		}
	}
	
	/**
	 * When true and the service is connected, track 0 starts playing once the playlist is in
	 * place.
	 */
	private boolean playlistPending = false;
	
	/**
	 * LOADED and EXPANDED both replace the local playlist with the manager's copy, keep the saved
	 * modes, sync the service, rebuild the adapter and icons, and resume a waiting track info
	 * fetch. NOT_LOADED falls back to an expansion. Only an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced, so it compares against the
				// list this screen was showing. A service with no list counts as ours.
				boolean isMyPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Replace the in-memory copy with the loaded playlist.
				Playlist updated = Audio592226_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIcon( getShuffleMode());
					updateRepeatIcon( getRepeatMode());

					// Save the updated playlist.
					savePlaylist();
					
					if (isMyPlaylist) {
						audioService.setPlaylist( playlist);
						audioService.errorCount = 0 ;
					}

					updateSeekBar();
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
					// A track-info load that waited for this list starts now.
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
			}
			else if("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isMyPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Replace the in-memory copy with the expanded playlist.
				Playlist updated = Audio592226_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIcon( getShuffleMode());
					updateRepeatIcon( getRepeatMode());

					if (isMyPlaylist) {
						audioService.setPlaylist( playlist);
						audioService.errorCount = 0 ;
					}
					// A track-info load that waited for this list starts now.
					if (pendingTrackItem != null && trackInfoTask == null) {
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				// The spinner stops whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			}
			else if("com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if("com.nortaLin.Audio592226.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Adds artist, album and year, whichever are non-empty, in parentheses after the title, and
	 * appends the uri for web items. A missing title falls back to the uri. For example, title
	 * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean art = (item.artist != null && item.artist.length() > 0);
				boolean alb = (item.album != null && item.album.length() > 0);
				boolean yr = (item.year != null && item.year.length() > 0);
				if (art || alb || yr) {
					title += " ("; 
					if (art) {
						title += item.artist;
						if (alb) {
							title += ", " + item.album;
						}
						if (yr) {
							title += ", " + item.year;
						}
					}
					else if (alb) {
						title += item.album;
						if (yr) {
							title += ", " + item.year;
						}
					}
					else if (yr) {
						title += item.year;
					}
					title += ")";
				}
				if (item.isWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				itemTitle = title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				itemTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int btnId = view.getId();
		if (btnId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist( playlist);
				audioService.errorCount = 0 ;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.nortaLin.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (btnId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (btnId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (btnId == R.id.prev) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Move to the previous list track.
					playlist.previous();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		else if (btnId == R.id.next) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// Move to the next list track.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
		else if (btnId == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each step with its own toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
			}
		}
		else if (btnId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Looked up again on every updateSeekBar and nulled in onStop; receivers and the progress loop
	 * check it for null.
	 */
	private SeekBar seekBar;
	/**
	 * startProgressWhenReady holds a spinner start until the menu exists; needRefresh decides
	 * whether the menu keeps the refresh item.
	 */
	private boolean startProgressWhenReady, needRefresh;
	private MenuItem refreshItem;
	
	/**
	 * Expands the refresh item's action view when the menu is ready. Otherwise it sets the flag
	 * that onCreateOptionsMenu checks.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			// Start the animation now if the menu item is ready.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// Start the animation later when the menu item is ready.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Also clears any deferred start, so a later menu rebuild does not start the spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592226_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Gets the service through the binder's serviceRef. If the service holds a non-empty list that
	 * matches the local one, the activity adopts the service's object, so both share one Playlist
	 * instance. If the service has no list or an empty one, the local list is handed over. A
	 * non-matching service list is left alone. Auto-play or a pending playback request then starts
	 * a track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the player.
			updateSeekBar();
			if (audioService != null && isPlayingOurPlaylist() 
					&& audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}
			
			if (playlist != null && audioService != null) {
				// Make sure the playlist matches the service's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches( servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0 ;
						audioService.setContinuePlayback( false);
						TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Set the audio service playlist.
					audioService.setPlaylist( playlist);
					audioService.errorCount = 0 ;
					audioService.setContinuePlayback( false);
				}
				if (autoPlayTrack >= 0) {
					playTrack( autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
				}
				else if (playlistPending) {
					playTrack( 0);
					playlistPending = false;
				}
			}

			// Redisplay repeat and shuffle icons.
			updateShuffleIcon( getShuffleMode());
			updateRepeatIcon( getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The binding itself stays registered, and serviceBinding remains true, so onStop
			// still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// Switches the cache to its shared data file and merges this screen's own file into it
			// before the sync task reads any records.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio592226_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio592226.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};
	
	// Sets the shuffle mode icon.
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}	
	}
	
	// Sets the repeat mode icon.
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}	
	}

	/**
	 * Creates the Toast once and then only changes its text, so a new message replaces the one on
	 * screen.
	 */
	private void showToast(String message) {

		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTime( String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime( String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is recorded even when the view cannot be found, so the saved state still carries
	 * the last status.
	 */
	private void setTrackTitle( String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	// Stops blinking the current time and leaves it visible.
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Starts blinking the current time.
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * When the service is playing this playlist, the seek bar is enabled with the duration as its
	 * maximum, the title is refreshed if it is missing or shows no_track, and position and total
	 * are shown with -1 read as 0:00. A once-per-second update is scheduled while playing.
	 * Otherwise every control is reset to the stopped "No track" state and the rows are redrawn.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser excludes the setProgress calls made by updates, so only drags
						// seek. Seeking happens only on this screen's playlist, but the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				// Shows the pause button only while the service is actually playing.
				setPlayButtonVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			// Update the list.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reposts itself every 1000 ms while the service plays. The loop ends when playback stops or
	 * seekBar becomes null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// Request a playlist load.
	private void loadPlaylist( long maxAge) {
		Intent intent = new Intent("com.nortaLin.Audio592226.PlaylistManager.action.LOAD", null, this,
				Audio592226_PlaylistManager.class);
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592226_playlist.json");
		intent.putExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	// Request a playlist save.
	private void savePlaylist() {
		Intent intent = new Intent("com.nortaLin.Audio592226.PlaylistManager.action.SAVE", null, this,
				Audio592226_PlaylistManager.class);
		// The static handoff must happen before startService so the manager saves this screen's
		// current list.
		intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592226_playlist.json");
		// Hand the in-memory copy of the playlist to the manager.
		Audio592226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The argument means "is playing". The pause button shows only when that is true and the
	 * service is playing this playlist; otherwise the play button shows. For example, while the
	 * service plays another screen's list, the play button stays visible.
	 */
	private void setPlayButtonVisible(boolean visible) {
		// Show the pause button while playing, otherwise the play button.
		boolean show = (visible && isPlayingOurPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if(show) {
				playButton.setVisibility(ImageButton.GONE);
			}
			else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if(show) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			}
			else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * Package-private setters for the track-info state.
	 */
	void clearShowTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingItem() {
		pendingTrackItem = null;
	}
}
