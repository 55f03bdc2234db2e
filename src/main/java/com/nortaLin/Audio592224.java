/*
 * Runs a track-list screen that shows a playlist, drives an AudioService by sending it action
 * intents, and mirrors the service's state in a seek bar, a title, time labels and play/pause
 * buttons. onStart binds the playback service and an AudioCacheService and registers three local
 * broadcast receivers. onStop saves the list when it is expandable, cancels the cache sync, and
 * releases those bindings and registrations. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio592224_PlaylistManager, whose broadcasts hand back the
 * manager's current playlist; this screen adopts that playlist, passes it to the service and
 * redraws the rows. Per-track context actions cover setting sounds behind a two-step permission
 * flow, sharing, cache downloads and a track-info dialog filled by background tasks, while shuffle
 * and repeat modes live in shared preferences and are pushed to both the local list and the
 * service's list.
 */
package com.nortaLin;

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
 * The activity passes itself three times to the TrackListAdapter it creates, once as the context
 * and once for each listener type, so row taps reach onPlaylistItemClick and long presses reach
 * buildContextMenu here.
 */
public class Audio592224 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterContextListener {
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; almost every use
     * checks it for null first, because commands can arrive before the connection exists.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; startPlaybackAt reads it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so onStart does not issue
     * a second bind while the first is still pending or already connected.
     */
    private boolean bindingInProgress = false;
    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share actions use it for the
     * fallback text that names the app.
     */
    int appNameResId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart; the service intents built here carry a
     * player type of 0 in their extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for the activity's lifetime; showToast changes its text and shows it again,
     * so quick toggles of shuffle or repeat reuse a single toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These four flags gate both the entries that buildContextMenu adds and the matching branches
     * in onContextItemSelected, so turning one off hides the entry and ignores its action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the toolbar with its icon.
     */
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Holds the return value of bindService, so true means a bind request was accepted rather than
     * that the connection has arrived; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoTask cacheTask;
    /**
     * Non-null only between onStart and onStop; onStop unregisters it and sets it back to null so
     * the next onStart registers a fresh one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on every blink tick; the tick shows the elapsed time when it is true and hides it
     * when it is false.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track-info task
     * callbacks use it to reach dialogs and views from there.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows; it is replaced when the manager reports a load or expansion, and
     * by the service's own instance when onServiceConnected finds that the two lists match.
     */
    private Playlist playlist;
    /**
     * Started by the cache connection and cancelled in onStop, so reconciling the cache never
     * outlives the visible screen.
     */
    private CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set back to null in onStop and in startPlaybackAt; updateSeekBar treats a null here as a
     * reason to fetch the now-playing text from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitleText, saved across recreation; several branches compare
     * it with the no_track string before they overwrite the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays need the manager to build the list; only then is the list
     * loaded through the service, saved on stop and offered a refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and refreshPlaylistView first finds both a list
     * and a service starts track 0 and clears the flag.
     */
    private boolean startPlaybackPending;
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or whenever that item is removed;
     * startRefreshAnimation records a deferred start in startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is found, and the flag is kept in saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * The body of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
     * read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; it is saved so that a
     * recreated screen asks the manager for the list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * A URI compared by isNewMetadata; a live stream whose URI equals it skips the network fetch
     * and gets an empty result instead. It is restored from and saved to state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The track whose details are being fetched, saved as a parcelable so the fetch can restart
     * after recreation; when it is set but pendingTask is null, the fetch is waiting for a
     * playlist.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch for pendingAudioItem; a cancel of the progress dialog or onDestroy cancels
     * it, and each completion path sets it back to null.
     */
    ShowTask pendingTask;
    /**
     * These six strings are what onPrepareDialog copies into the track-info dialog; an empty or
     * null value hides that section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Captured in onCreate from the default display; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance, which runs while a configuration
     * change tears the activity down, and false again in onPause.
     */
    private boolean configChanging;
    /**
     * A track index requested by the launching intent; -1 means none. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView, whichever first has both a list and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * Base for the menu group ids of the track actions: adding 1 to 9 gives the ids 11 to 19, for
     * example CONTEXT_DELETE_FILE = 10 + 9 = 19, which keeps them apart from the sound, share and
     * info groups 1 to 6.
     */
    private static final int CONTEXT_DOWNLOADS_ACTIONS = 10;
    private static final int CONTEXT_DOWNLOAD_THIS_MENU = CONTEXT_DOWNLOADS_ACTIONS + 1;
    private static final int CONTEXT_ADD_TO_DOWNLOAD_QUEUE = CONTEXT_DOWNLOADS_ACTIONS + 2;
    private static final int CONTEXT_CANCEL_DOWNLOAD = CONTEXT_DOWNLOADS_ACTIONS + 3;
    private static final int CONTEXT_PLAY_THIS = CONTEXT_DOWNLOADS_ACTIONS + 4;
    private static final int CONTEXT_PLAY_THIS_LIST = CONTEXT_DOWNLOADS_ACTIONS + 5;
    private static final int CONTEXT_PAUSE = CONTEXT_DOWNLOADS_ACTIONS + 6;
    private static final int CONTEXT_STOP = CONTEXT_DOWNLOADS_ACTIONS + 7;
    private static final int CONTEXT_SET_DOWNLOAD_SIZE = CONTEXT_DOWNLOADS_ACTIONS + 8;
    private static final int CONTEXT_DELETE_FILE = CONTEXT_DOWNLOADS_ACTIONS + 9;
    /**
     * Besides naming menu groups, 1, 2 and 3 double as the permission request codes, so
     * onRequestPermissionsResult can tell which kind of sound the user asked for.
     */
    private static final int CONTEXT_RINGTONES = 1;
    private static final int CONTEXT_NOTIFICATIONS = 2;
    private static final int CONTEXT_ALARMS = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private int toolbarBackgroundColor;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private static boolean defaultEnabled;
    /**
     * The request code for the system write-settings screen; 50 keeps it apart from the codes 1 to
     * 3 used for storage permission requests.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Remembers which sound action, and for which track, waits on a permission; -1 in either field
     * means nothing is pending, and every outcome path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Connects this screen to the playback service, adopting or seeding the service's playlist and
     * starting any requested playback once the connection exists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // null checks that follow cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls first, so the seek bar and buttons reflect the service before
            // any playback is started below.
            updateSeekBar();
            // Restarts the time blink when the reconnect finds this list paused, since onStop
            // stops the blink when it unbinds.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty list that matches this one, the activity
            // adopts the service's instance so that both share one current index; a non-matching
            // list is left alone, and an empty or null one is replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit auto-play index wins over the generic pending start; each request is
                // cleared as soon as it runs, so a reconnect does not repeat it.
                if (autoPlayIndex >= 0) {
                    startPlaybackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    startPlaybackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Refreshes the indicators now that getShuffleMode and getRepeatMode can fall back to
            // the service's values.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service, points it at the shared cache file and starts a CacheSyncTask
     * to reconcile the rows with the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is switched to audio_cache.dat first, and only then is the per-screen
            // Audio592224_cache.dat merged into the cache and deleted.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio592224_cache.dat");
            // A new task per connection, since an AsyncTask runs once; its activity field must be
            // set before execute because doInBackground reads it straight away.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio592224.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each blink tick; the null check covers the window before the time label has
            // been looked up for the first time.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable according to the shared helper, which is asked
        // with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Both analytics hooks return fixed values: the screen's title string and the type label
        // "Audio".
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the controls and the list, restores saved state, and then either asks the manager for
     * the playlist or builds it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592224_activity_title);

        // The controls are inflated once into the stub's place; if inflating returns nothing, the
        // stub is hidden so the layout does not keep empty space for it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id declared in its own layout.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The null guards keep any button already cached in its field, and the later null checks
        // cope with layouts that lack a control.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is expected in audio_main; fixed size is declared because the rows do not
        // change the list's own dimensions.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean haveRestartInfo = false;
        // A non-null bundle means the screen is being recreated, so the dialog state, titles and
        // refresh flags come back before any playlist work starts.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // True when a track-info fetch was in flight; together with showingTrackInfo it makes
            // the list load ignore cached age below.
            haveRestartInfo = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored through setTrackTitleText so that both the label and statusText hold the
            // saved title.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so a recreated screen does not restart the
            // track that the intent asked for.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // While the manager is idle, an expandable list is loaded through it and a plain list is
        // built right here; while it is busy, its broadcast will deliver the list later.
        if (!Audio592224_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592224_track_types, R.array.Audio592224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track-info dialog is open or being restored, and
                // Audio592224_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS otherwise.
                loadPlaylist(showingTrackInfo || haveRestartInfo ? 0L : Audio592224_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                // addTracks returns the expander that is configured further; its id
                // "Audio592224/playlist_1" is the same one expandPlaylist gives the manager's
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio592224/playlist_1";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio592224_track_files,
                        R.array.Audio592224_track_titles, R.array.Audio592224_track_descriptions,
                        R.array.Audio592224_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start with a busy manager, the expandable flags are recomputed from the
            // arrays; on recreation the saved values stand.
            if (savedInstanceState == null) {
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio592224_track_types, R.array.Audio592224_track_files));
            }
            // During an expansion, the refresh animation starts now, or is deferred until the menu
            // exists.
            if (Audio592224_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust music while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display can be missing, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xFFFFFFFF is the value that applyThemeColors treats as a request to take the colors
        // from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * With 0xFFFFFFFF the accent comes from the toolbar theme's control color, and any other value
     * is used as given; if no toolbar theme is set, the accent keeps its previous value. The
     * inactive color is derived from the accent when a toolbar theme exists, otherwise it equals
     * the accent.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Transport buttons, title and time labels take the accent, while the shuffle and repeat
        // indicators start at the inactive color until updateShuffleButton and updateRepeatButton
        // tint them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * A background of -1 leaves the control bar's color unchanged; the swatch always goes to
     * applyThemeColors, so a swatch of 0xFFFFFFFF falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int swatch) {
        if (background != -1) {
            toolbarBackgroundColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(swatch);
    }

    /**
     * Lowercasing "Audio" yields the key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Left empty, so leaving the screen through the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Binds the services and registers the receivers that onStop releases, then draws the controls
     * from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is connected or still pending, so repeated starts do not stack
        // connections on playbackConnection.
        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 travel in the binding intent.
            Intent serviceIntent = new Intent("com.nortaLin.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Storing bindService's result means a refused bind leaves the flag false, and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop nulls the
        // field after unregistering, so each registration has exactly one matching release.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.nortaLin.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.nortaLin.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.nortaLin.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.nortaLin.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.nortaLin.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.nortaLin.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.nortaLin.Audio592224.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // Called before the connection may exist, so it can show the idle state until
        // onServiceConnected redraws the controls.
        updateSeekBar();
    }

    /**
     * For expandable lists, the manager's status on return decides the work: EXPANDED triggers a
     * fresh expansion, SAVED triggers a load with the default maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio592224_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio592224_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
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

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can bring the same
        // row back later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list, stops background work, drops the service connections and receivers, and
     * forgets the cached views that are tied to the visible window.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so one save does not
        // run over another.
        if ((playlistExpandable) && (!Audio592224_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }
        // cancel(true) makes isCancelled true, which ends the sync loop at its next track check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindingInProgress) {
            // Flags are reset only after an actual unbind, so the next onStart binds again. A bind
            // still pending, or one whose service disconnected, is released too.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The blink ends with the binding; the reconnect in onStart starts it again while paused.
        showCurrentTimeText();
        // The cache binding is released only when onStart's bind was accepted.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these forces fresh lookups on the next start, and a null titleView makes
        // updateSeekBar fetch the title from the service again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and drops any deferred start, so a stopped screen shows no
        // spinner.
        stopRefreshAnimation();
    }

    /**
     * Cancels the track-info fetch before the activity goes away and drops the references to the
     * pending track and the service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs between onStop and onDestroy during a configuration change, which lets configChanging
     * mark that teardown until onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
     * only while it is showing, otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty shell list with the same id and the current modes, then asks it
     * to expand the resource arrays into that list and save the result; the answer comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.nortaLin.Audio592224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio592224/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Set before startService, since the intent carries only resource ids and a file name and
        // the manager takes its target list from this static.
        Audio592224_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592224_track_files);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592224_track_titles);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592224_track_descriptions);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592224_track_types);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592224_playlist.json");
        intent.putExtra("com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list in the recycler and then runs any pending auto-play or start request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls give the existing adapter the new list,
        // so the adapter instance is reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592224));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListPosition; with no saved value this is row 0.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Playback starts only when the service is stopped, or paused on another list, so a
            // session of this same list is not interrupted. Example: service paused on this list
            // with autoPlayIndex 3 gives isStopped false and thisPlaylist true, so nothing starts
            // and the index is dropped.
            if (autoPlayIndex >= 0) {
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!thisPlaylist))) {
                    startPlaybackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startPlaybackPending) {
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!thisPlaylist))) {
                    startPlaybackAt(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Negative adapter positions, which a row can report during layout changes, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        startPlaybackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current in the local list, gives the list to the service and sends it
     * a play intent for that index; without an adapter row or a service nothing is sent, though
     * the local index is already moved.
     */
    private void startPlaybackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if ((audioItem == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setContinuePlayback(false);
        // The action and the class both come from the bound service, so the intent reaches the
        // same service that is already connected.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the cached title view makes the next updateSeekBar show the new track's text.
        titleView = null;
        // If the connection is gone, the play intent itself is used to bind again; otherwise the
        // controls are refreshed right away.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * per-activity getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.nortaLin.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its enum name
     * under REPEAT_MODE; commit writes synchronously. The toast appears only for a non-empty
     * message, so menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((successMessage != null) && (successMessage.length() > 0)) {
            showToast(successMessage);
        }
    }

    /**
     * The local list is reshuffled when shuffle is turned on. The service's list is shuffled
     * separately only when hasSameOrder(playlist) does not hold, so that one list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Taken from the service so that its own list also gets the new mode, even when it is a
        // different instance from the local one.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, the key that loadShuffleModePref reads.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((successMessage != null) && (successMessage.length() > 0)) {
            showToast(successMessage);
        }
    }

    /**
     * The stored preference wins; the list and the service are consulted only when no preferences
     * object is returned, and OFF is the last default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key reads as OFF; any stored text must be the name of a RepeatMode
            // constant, since valueOf throws IllegalArgumentException for anything else.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatModePref: a missing key reads as SEQUENTIAL, and the stored name must
     * match a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // A position never saved restores to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Uses the per-activity preferences written by saveListPosition; scrollToPosition only
            // brings that row into view.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, returned when no row is fully
     * visible such as in an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and the current index are written alongside the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * deferred refresh animation now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater and a final false flag, rather than
        // the single-argument form.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes before the menu opens; any shuffle
     * mode other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = null;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean isShuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                subItem = subMenu.findItem(isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                // Modes outside the three shown fall through to the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = repeatMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so they are also passed to the superclass; the
     * repeat entries count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position before expanding, so the refreshed list can return to the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's loaded track: its now-playing text unless it equals no_track,
            // plus the URI for web items. Without a loaded track, the local list's current item is
            // used, and the app name is the last resort.
            case R.id.share:
                String listeningTo = "";
                // Example: now-playing text T for a web item with URI U gives the listening_to
                // text for T, a space, then U.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isWebUrl())) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = nowPlayingText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appNameResId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            // The stop request goes to whichever list the service is playing, without checking
            // that it is this one.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || (super.onOptionsItemSelected(item));
    }

    /**
     * Guards most UI updates and service commands: true only when both objects exist and the
     * service's list matches this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Each entry uses the action as its group id and the track position as its item id, which is
     * how onContextItemSelected recovers both; invalid positions get no menu.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            // A track that can be read also gets the track-info entry; otherwise only the generic
            // header is shown.
            menu.setHeaderTitle(selectedItem.title);
            menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, checked through
        // isPhoneCapable.
        if (ringtoneEnabled) {
            if (isPhoneCapable()) {
                menu.add(CONTEXT_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_ALARMS, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the track from the item id and the action from the group id; the outer switch
     * handles the download and playback groups 11 to 19 and sends everything else to the inner
     * switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent shareIntent;
        Intent serviceIntent;
        switch (group) {
            default:
                switch (group) {
                    // Each sound action first needs write-settings access; without it the system
                    // settings screen is offered, and onActivityResult resumes the action
                    // afterwards.
                    case CONTEXT_RINGTONES:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionForAction(CONTEXT_RINGTONES, trackIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_RINGTONES, trackIndex);
                            }
                        }
                        break;
                    case CONTEXT_NOTIFICATIONS:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionForAction(CONTEXT_NOTIFICATIONS, trackIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_NOTIFICATIONS, trackIndex);
                            }
                        }
                        break;
                    case CONTEXT_ALARMS:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionForAction(CONTEXT_ALARMS, trackIndex);
                            } else {
                                requestWriteSettingsPermission(CONTEXT_ALARMS, trackIndex);
                            }
                        }
                        break;
                    // Shares the text that nowPlayingText builds for the chosen track; a missing
                    // list or track shows an error toast instead.
                    case CONTEXT_SHARE:
                        if (shareEnabled) {
                            shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String listeningTo = nowPlayingText(audioItem);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appNameResId)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Only records the track and opens the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    case CONTEXT_SHOW_TRACK_INFO:
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(trackIndex);
                            if (selectedTrack != null) {
                                pendingAudioItem = selectedTrack;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
            // Asks the cache to download the track and, once it is done, to fire a pending play
            // intent that also carries a pending reload of the saved playlist file. Live streams
            // and tracks that cannot be downloaded are skipped.
            case CONTEXT_DOWNLOAD_THIS_MENU:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && (!selectedTrack.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in their extras count as the same one, and with flags 0
                        // an earlier instance would be returned unchanged.
                        int uriRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedTrack.title;
                        Intent playThisIntent = new Intent("com.nortaLin.audio.action.PLAY", null, this, AudioService.class);
                        playThisIntent.putExtra("com.nortaLin.extra.TRACK_INDEX", trackIndex);
                        playThisIntent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playThisIntent.putExtra("com.nortaLin.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playThisIntent.putExtra("com.nortaLin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592224_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playThisIntent.putExtra("com.nortaLin.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio592224_PlaylistManager.createLoadIntent(this, "Audio592224_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playThisIntent.putExtra("com.nortaLin.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, uriRequestCode, playThisIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedTrack.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedTrack.uri);
                                downloadIntent.putExtra("com.nortaLin.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.nortaLin.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues without auto-play, either directly through the bound service or with a
            // DOWNLOAD intent whose AUTOPLAY is false.
            case CONTEXT_ADD_TO_DOWNLOAD_QUEUE:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && (!selectedTrack.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedTrack.uri);
                        } else {
                            serviceIntent = new Intent("com.nortaLin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedTrack.uri);
                            serviceIntent.putExtra("com.nortaLin.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Needs the bound cache service, since no intent path exists here for cancelling.
            case CONTEXT_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;
            case CONTEXT_PLAY_THIS:
                startPlaybackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PLAY_THIS_LIST:
                startPlaybackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track, and both reset the service's error count first.
            case CONTEXT_PAUSE:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Resets the cached size of the track to 0 and redraws the rows; when the track is the
            // current one of this playing list, playback also seeks back to the start first.
            case CONTEXT_SET_DOWNLOAD_SIZE:
                if ((audioService != null) && (playlist != null)) {
                    boolean listenMatch = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
                    boolean reloadList = false;
                    if (listenMatch) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        reloadList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        reloadList = true;
                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service or, when it is not bound, through a DELETE
            // intent to the same service.
            case CONTEXT_DELETE_FILE:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedTrack.uri);
                        } else {
                            serviceIntent = new Intent("com.nortaLin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.nortaLin.extra.FROM_URI", selectedTrack.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
        }
        // Every group handled above reports the selection as consumed, including actions that did
        // nothing because their preconditions failed.
        return true;
    }

    /**
     * Remembers the action and track, then either acts at once when storage access is granted or
     * asks for WRITE_EXTERNAL_STORAGE with the action id as request code, after a rationale dialog
     * when the system says one is due.
     */
    private void requestPermissionForAction(int actionId, int trackIndex) {
        permissionRequestCode = actionId;
        permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // This branch runs when storage access is not yet held.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed; both paths reach onRequestPermissionsResult with 1, 2
                                // or 3.
                                ActivityCompat.requestPermissions(Audio592224.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionId);
            }
        } else {
            // The action id maps to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
            switch (actionId) {
                case CONTEXT_RINGTONES:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARMS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a cancel by
     * back press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller)
                .create().show();
    }

    /**
     * Request codes 1 to 3 come from requestPermissionForAction, and the track is taken from
     * permissionTrackIndex saved there; an empty grantResults array, as with an interrupted
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONES: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATIONS: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARMS: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset after every result, including codes handled by the superclass, so no stale action
        // survives.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for package
     * com.nortaLin; the return goes to onActivityResult with PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int actionId, int trackIndex) {
        permissionRequestCode = actionId;
        permissionTrackIndex = trackIndex;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.nortaLin"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 no runtime check exists for this, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the track-info fields from a fetch result and opens the dialog; the work is posted to
     * the main thread because task callbacks may arrive elsewhere.
     */
    void showTrackInfo(final AudioItem track, final LoadedPlaylist result) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the same object that LoadedPlaylist.empty() returns, keeps
                    // only the track title and clears the stream section, which hides it.
                    if ((result == null) || (result == LoadedPlaylist.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: track title R with song title S gives R, two line separators,
                        // then S; an empty song title leaves just R.
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Status reads online when the result's status is nonzero; the stream
                        // section then lists status, listeners, peak, maximum and bitrate on five
                        // lines.
                        String status = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                new Object[]{Integer.valueOf(result.peakListeners)});
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                new Object[]{Integer.valueOf(result.maxListeners)});
                        String bitrate = getString(R.string.metadata_bitrate,
                                new Object[]{Integer.valueOf(result.bitrate)});
                        trackInfoShoutcast = status + newLine + listeners + newLine
                                + peakListeners + newLine + maxListeners + newLine + bitrate;
                    }
                    // Artist, album and year are always blanked, so those sections stay hidden;
                    // the scroll offset is reset because this is fresh content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(track.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog uses this to decide
     * whether a live stream is fetched over the network.
     */
    private boolean isNewMetadata(String metaUri) {
        return (metaUri != null) && (!metaUri.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs once each; their contents are refreshed in onPrepareDialog
     * every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so saved state does
                                // not reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel during the fetch stops the task and removes the dialog, so the
                        // next request builds a fresh progress dialog instead of reusing this one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the stored fields, or for the progress dialog starts the fetch
     * that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Each section follows one rule: a non-empty value shows its heading, divider and
                // text, and an empty or null value hides all three.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll position is restored only inside the description branch, since
                // that text is what makes the dialog scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restores the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the track type: live streams use StreamInfoTask, assets use
            // AssetInfoTask on the file descriptor, and anything else uses RemoteInfoTask on the
            // URI.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the network and shows the dialog
                    // with an empty result straight away.
                    if (isNewMetadata(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        LoadedPlaylistListener callbacks = new LoadedPlaylistListener() {
                            @Override
                            public void playlistLoaded(String urlString, LoadedPlaylist result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void playlistLoadFailed(String urlString) {
                                pendingTask = null;
                                pendingAudioItem = null;
                                handler.post(new Audio592224TrackInfoErrorRunnable(Audio592224.this));
                            }
                        };
                        // Stored in pendingTask before execute, so a cancel that arrives during
                        // startup can still reach it.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callbacks);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, LoadedPlaylist.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    LoadedPlaylistListener callbacks = new LoadedPlaylistListener() {
                        @Override
                        public void playlistLoaded(String urlString, LoadedPlaylist result) {
                            showTrackInfo(audioItem, result);
                        }
                    };
                    // A turned screen's list may still be loading; its arrival starts this load.
                    if (audioItem.isAsset() && playlist == null) {
                        return;
                    }
                    // Example of the asset path: folder music and URI a.mp3 open music/a.mp3; a
                    // null or empty folder opens a.mp3 on its own.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio592224TrackInfoLoadCallback(this, audioItem));
                        pendingTask = assetTask;
                        try {
                            String path;
                            String trackUri;
                            String audioFolder;
                            trackUri = audioItem.uri;
                            audioFolder = playlist.folder;
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                path = audioFolder + "/" + trackUri;
                            } else {
                                path = trackUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog opens with an empty result, so the title and description
                            // still show.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, LoadedPlaylist.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks are fetched from their URI by RemoteInfoTask and reported
                        // through the same callback type as assets.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio592224TrackInfoLoadCallback(this, audioItem));
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track the progress dialog is removed from a posted runnable,
                // which runs after the current showDialog call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }


    /**
     * Back from the write-settings screen: if access is now allowed and an action is pending, it
     * continues to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PERMISSION_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestPermissionForAction(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid track, not a live
     * stream, and a phone for ringtones; each failure shows a toast naming the reason. A pass
     * hands the track, folder and type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(ringtoneType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(ringtoneType)});
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.nortaLin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.nortaLin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, the present fields are appended in brackets, for example title T, artist A and
     * year Y give T (A, Y); a web item then gets a space and its URI. Without a title the URI
     * alone is used, and the text is always wrapped in listening_to.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String trackUri;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    trackTitle = trackTitle + " (";
                    if (haveArtist) {
                        trackTitle = trackTitle + artist;
                        if (haveAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle = trackTitle + album;
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.isWebUrl()) {
                    trackUri = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
                    trackTitle = trackUri + audioItem.uri;
                }
                nowPlaying = trackTitle;
            } else {
                trackUri = audioItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Routes the control bar buttons: transport actions go to the service, while shuffle and
     * repeat change the modes locally and in the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no list, after handing the
                // list to the service.
                intent.putExtra("com.nortaLin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, it moves the track; otherwise only the local
            // current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other current mode is switched to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, showing a toast each time.
            switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops it; with this list playing
     * it shows position, duration and title, and otherwise it resets every control to the idle
     * no_track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.isTrackLoaded();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the cached view was dropped, no
                    // text is stored yet, or the stored text is still no_track.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }
                    int position = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormat.format(duration);
                        setTotalTimeText(time);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing service starts the one-second progress loop; a paused or
                    // preparing one leaves the bar where it is.
                    boolean isPlayingNow = audioService.isPlaying();
                    if (isPlayingNow) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while this list is playing; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressTime = TimeFormat.format(progress);
                            setCurrentTimeText(progressTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                boolean isPlayingNow = audioService.isPlaying();
                setPlayPauseButtons(isPlayingNow);
            } else {
                // The idle branch also stops any blink and redraws the rows, so no row keeps a
                // playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showCurrentTimeText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once a second for the position; it reschedules itself only while the
     * service reports playing, and stops once the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                String progressTime = TimeFormat.format(currentPosition);
                setCurrentTimeText(progressTime);
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            boolean isPlayingNow = audioService.isPlaying();
            if (isPlayingNow) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Asks the manager to load Audio592224_playlist.json if it is no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.nortaLin.Audio592224.PlaylistManager.action.LOAD", null, this, Audio592224_PlaylistManager.class);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592224_playlist.json");
        intent.putExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.nortaLin.Audio592224.PlaylistManager.action.SAVE", null, this, Audio592224_PlaylistManager.class);
        intent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", "Audio592224_playlist.json");
        // Published before startService, since the SAVE intent carries only the file name and the
        // manager saves its current playlist.
        Audio592224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while playing this list; a different list playing still shows
     * play here, so a tap on it switches the service to this list.
     */
    private void setPlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it with the accent; any other mode resets the
     * icon and uses the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF and any unknown mode use the plain icon with the inactive tint; ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS uses the plain icon with the accent tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and the
     * toast is shown again.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The time and title setters look their view up on first use and keep it, so callers need not
     * know whether the controls were inflated yet.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when no view is found, so the title still reaches saved
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blink and forces the time visible; while the time label has never been looked up,
     * neither happens.
     */
    private void showCurrentTimeText() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands over a list only when a service and a new list both exist; a service with no list
        // just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another list that does not match the new one, it keeps
                // its own and nothing is handed over.
                if (!servicePlaylist.isEqual(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. Example: index 4 holding the playing item carries 4
                    // over, if valid in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same state as the
                // service's old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }


    /**
     * Runs on a background thread to reconcile each tracked cache record with the files on disk
     * and with the service's playback, reading the activity's fields directly; it reports whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio592224 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean synced = false;
            // Without a list or a bound cache service there is nothing to reconcile, and false is
            // returned.
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                boolean amPlaying = false;
                AudioItem playerItem = null;
                if (activity.audioService != null) {
                    amPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands as the
                    // player's item, so no track here is taken as the playing one.
                    playerItem = amPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        // Checked once per track, so onStop's cancel ends the loop at the next
                        // track.
                        if (isCancelled()) {
                            return synced;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean audioIsPlaying = audioItem.matches(playerItem);
                            AudioCacheService cacheService = activity.audioCacheService;
                            if (cacheService.isTrackedItem(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                // A cached flag is cleared when caching is off, the record has no
                                // file name, or the file is missing.
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if ((canUseCache) && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getItemFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            validFile = true;
                                        }
                                    }
                                    if (!validFile) {
                                        cacheService.setItemFlag(audioUrl, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean validFile = false;
                                    if ((canUseCache) && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getItemFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            validFile = true;
                                        }
                                    }
                                    if (validFile) {
                                        cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.Status.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.Status itemState = cacheItem.state;
                                // Queued items are queued again only while auto-download is on and
                                // the track is downloadable and not a live stream.
                                if ((canDownload) && (itemState == CacheItem.Status.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.Status.PLAYING) || (itemState == CacheItem.Status.STREAMING)) {
                                    // Playing or streaming records are marked STOPPED unless the
                                    // service is on this list and on that exact track.
                                    if ((!amPlaying) || (!audioIsPlaying)) {
                                        cacheService.setItemState(audioUrl, CacheItem.Status.STOPPED);
                                        synced = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused, so its row matches the player.
                            if (amPlaying) {
                                if (audioIsPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(audioUrl, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(audioUrl, CacheItem.Status.PLAYING);
                                        }
                                        synced = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.Status.PAUSED);
                                        synced = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left
                    // untouched.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            return synced;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            AudioCacheService cacheService = activity.audioCacheService;
                            if (cacheService.isTrackedItem(audioUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if ((canUseCache) && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getItemFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            validFile = true;
                                        }
                                    }
                                    if (!validFile) {
                                        cacheService.setItemFlag(audioUrl, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean validFile = false;
                                    if ((canUseCache) && (cacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getItemFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            validFile = true;
                                        }
                                    }
                                    if (validFile) {
                                        cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.Status.NONE);
                                    }
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            return synced;
        }

        @Override
        protected final void onCancelled() { }

        /**
         * The rows are redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        @Override
        protected final void onPostExecute(Boolean refresh) {
            if ((isCancelled()) || (!refresh)) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Registered for the ringtone-set and error broadcasts of SetRingtoneService; both actions are
     * matched and no further work is done for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaLin.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.nortaLin.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them unless the service is
     * playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.nortaLin.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.nortaLin.extra.STATE");
                intent.getIntExtra("com.nortaLin.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.State constant, since
                // valueOf throws IllegalArgumentException otherwise.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    default:
                        break;
                    // Preparing shows the pause button and a zeroed position at once, before the
                    // track actually plays.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        setPlayPauseButtons(true);
                        showCurrentTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseButtons(false);
                        showCurrentTimeText();
                        // The title is cleared only when it shows real text, so a no_track title
                        // stays in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayPauseButtons(true);
                        showCurrentTimeText();
                        break;
                    // Paused shows the play button and starts the blink that showCurrentTimeText
                    // ends later.
                    case Paused:
                        setPlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Redraws the rows after every state change, so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nortaLin.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; without a seek bar the update is dropped.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.nortaLin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormat.format(progress);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.nortaLin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.nortaLin.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a real text is
                // blanked instead of shown.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitleText(title);
            } else if ("com.nortaLin.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.nortaLin.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title until the next title update.
                String message = intent.getStringExtra("com.nortaLin.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Has an empty onReceive, so any broadcast it receives is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Answers the manager's broadcasts: adopts a loaded or expanded list, expands when no saved
     * list exists, and stops the refresh animation when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist oldPlaylist;
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            String action = intent.getAction();
            if ("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped, from whether the service has no list or
                // matches the list shown until now.
                boolean adjustPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap, so the incoming list inherits the current
                // shuffle and repeat settings instead of its saved ones.
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                oldPlaylist = Audio592224_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The service gets the new list before the rows redraw, so the current index
                    // chosen there is the one the adapter shows.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saves the adopted list back through the manager, with the current modes
                    // applied.
                    savePlaylistToFile();
                    if (adjustPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    // A track-info load that waited for this list starts now.
                    if (pendingAudioItem != null && pendingTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else if ("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the arrays are expanded into a new one.
                expandPlaylist();
            } else if ("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, except that no save is started here and the seek
                // bar is not redrawn; the animation stops even when no list arrived.
                boolean adjustPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                oldPlaylist = Audio592224_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (adjustPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // A track-info load that waited for this list starts now.
                    if (pendingAudioItem != null && pendingTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                stopRefreshAnimation();
            } else if ("com.nortaLin.Audio592224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.nortaLin.Audio592224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the status name must be a
                // PlaylistStatus constant, and only an expansion error stops the refresh
                // animation.
                String statusText = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        default:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    static {
        // Set once when the class is loaded.
        defaultEnabled = true;
    }

    /**
     * Static helpers that reset a single field on the given activity: the pending task here, the
     * dialog scroll offset and the pending track below.
     */
    static void clearShowTask(Audio592224 a) {
        a.pendingTask = null;
    }

    static void resetTrackInfoScroll(Audio592224 a) {
        a.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audio592224 a) {
        a.pendingAudioItem = null;
    }
}
