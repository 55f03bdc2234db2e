/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can query progress through the static readers without a reference to the service. The loaded or
 * expanded playlist lives in a static field that callers can read and replace. An expand request
 * works on whatever that field holds, so it must be set first, by a load or by setCurrentPlaylist.
 * Cancel requests arrive on the main thread and mark the active loader and expander cancelled,
 * while the worker checks those marks after each step.
 */
package com.nortaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592226_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below begins with this string; getActionPrefix exposes it so
     * outside code can recognise them.
     */
    private static final String ACTION_PREFIX = "com.nortaLin.Audio592226.PlaylistManager.";
    private static final String ACTION_LOAD = "com.nortaLin.Audio592226.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.nortaLin.Audio592226.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_EXPAND = "com.nortaLin.Audio592226.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.nortaLin.Audio592226.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a shorter namespace than the action names, so they do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.nortaLin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.nortaLin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nortaLin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID = "com.nortaLin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.nortaLin.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = "com.nortaLin.Audio592226.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nortaLin.Audio592226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MANAGER_PREFS_NAME = "com.nortaLin.Audio592226.PlaylistManager";
    private static final String MANAGER_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a load intent omits the
     * max-age extra; createLoadIntent always sets that extra to 0.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 *1000;
    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy run on
     * the main thread and change its state while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Static, so it outlives each service instance and is shared with callers of the accessors
     * below.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the last value written by setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and read by the load and expand branches on the worker thread.
     */
    private volatile boolean cancelled;

    public Audio592226_PlaylistManager ()
    {
        super("Audio592226_PlaylistManager");
    }
    
    static void setCurrentPlaylist (Playlist p)
    {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy ()
    {
        // A loader that is busy saving is left running when status is SAVING, so destroying the
        // service does not mark a save in progress as cancelled. Otherwise any busy loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Cancel is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only see the intent after the running request finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            stopSelf();
        }
        // The superclass still queues the intent, including a cancel; onHandleIntent then reaches
        // its empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load reports an error
                // with status CANCELLED_LOADING even if a playlist was returned.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the shared playlist, not on anything carried by the intent; without one it
            // fails at once with ERROR_EXPANDING.
            Playlist p = currentPlaylist;
            String playlistId = null;
            if (p != null) {
                playlistId = p.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            Resources resources = null;
            Playlist newPlaylist = null;
            
            // Each resource id defaults to 0 when the extra is missing. All four arrays are read
            // from resources just before expanding.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs the flag and a filename that is not empty. A null
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null && ((resources = getResources()) != null)) {
                // The id and title go to the constructor, and the remaining metadata is copied
                // field by field, so the expanded playlist keeps the current one's identity.
                expander = new Playlist.PlaylistExpander(p.id, p.title);
                if (expander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    
                    expander.description = p.description;
                    expander.version = p.version;
                    expander.author = p.author;
                    
                    expander.category = p.category;
                    
                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            
            // The expander may have been cancelled from the main thread during expand; that takes
            // precedence over any playlist it built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the shared field is replaced and before listeners
                // get the broadcast.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
                if (autoSave) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
            // playlist or no filename it goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // already handled in onStartCommand()
        }
    }
    
    /**
     * Returns the playlist only when the file loaded and is fresh enough; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist p = null;
        fileStore = new Playlist.PlaylistLoader();
        try {
            if (fileStore != null) {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    
                    // A maxAge of 0 or less turns the check off. With maxAge 86,400,000 and a file
                    // stamped 90,000,000 ms before now, age exceeds maxAge, status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }
    
    private void savePlaylist (Playlist p, String filename)
    {
        // Starts as true, so bad arguments and a failed save both end in the single ERROR_SAVING
        // branch below.
        boolean error = true;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // A fresh loader wraps the playlist to be written, replacing any loader left from an
            // earlier load.
            fileStore = new Playlist.PlaylistLoader(p);
            if (fileStore == null)
                return;
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is recorded before the broadcast, so a listener that calls readStatus on
                // receiving it sees SAVED.
                broadcastSaved(filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes through here, keeping the field and the stored copy the same.
     */
    private void setStatus (PlaylistStatus s)
    {
        status = s;
        persistStatus(MANAGER_PREFS_KEY_STATUS, s);
    }
    
    private void persistStatus (String statusKey, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                e.commit();
            }
        }
    }
    
    /**
     * Readable from any component with a context, because the status lives in shared preferences,
     * not in the service instance. With nothing stored it returns UNKNOWN; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        // default to UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null && settings.contains(MANAGER_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(MANAGER_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks see only the last stored status, so a finished or failed run reads as idle.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit LOAD intent for this service. Max age 0 accepts the file however old it
     * is.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592226_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private void broadcastSaved (String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * EXTRA_STATUS carries the current status, so callers call setStatus before this. The filename
     * and id extras are added only when known, and listeners must allow for either being absent.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }
}
