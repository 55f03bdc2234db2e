/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through PlaylistLoader and rejects it if it is too old. EXPAND rebuilds the current playlist
 * from four string-array resources through PlaylistExpander, and can save the result. SAVE writes
 * the current playlist to a file. The static currentPlaylist links the jobs: a successful LOAD
 * sets it, and EXPAND and SAVE read it, so both depend on an earlier load or setCurrentPlaylist.
 * Each outcome goes out as a local broadcast, and each status change is also stored in
 * SharedPreferences so that the static helpers can report progress to other components.
 */
package com.nortaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nortaLin.Playlist.PlaylistExpander;
import com.nortaLin.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads a playlist from a file, expands its audio items from
 * string-array resources and saves a playlist to a file.
 */
public class Audio592225_PlaylistManager extends IntentService {
	
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible to the worker while it runs.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it to tell receivers the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader or expander is created for each load, save or expand. Both are volatile because
	 * onStartCommand and onDestroy cancel them from the main thread while the worker uses them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
	 * handled by a later instance in the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio592225_PlaylistManager() {
		super("Audio592225_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		// Created before any intent is handled, because every result and error broadcast goes
		// through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the file write is not cut off.
		// The expander is cancelled whatever the status.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistLoader != null) {
				if(this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) {
					this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread even while onHandleIntent is busy, so a CANCEL takes effect
		// at once instead of waiting behind the running job. The CANCEL intent is still passed to
		// super and queued, where onHandleIntent ignores it.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.nortaLin.Audio592225.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(this.playlistLoader != null) {
					this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nortaLin.Audio592225.PlaylistManager.action.LOAD".equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.FILENAME");
                // If the extra is absent the maximum age is 86400000 ms; the value 0 that
                // createLoadIntent sends turns the age check off in loadPlaylist.
                final long cacheTimeoutMillisecs = intent.getLongExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((playlistFilename == null) || "".equals(playlistFilename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(playlistFilename, null);
                } else {
                	final Playlist playlist = this.loadPlaylist(playlistFilename, cacheTimeoutMillisecs);
                	// Cancellation is checked after the load returns and wins over a loaded
                	// playlist, whichever of the three sources raised it.
                	if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(playlistFilename, null);
                	} else {
                		if(playlist != null) {
                			if(playlist != null) {
                        		final Intent broadcastIntent = new Intent();
                        		broadcastIntent.setAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            	// The field is set before sending, so receivers that call
                            	// getCurrentPlaylist get the new playlist.
                            	currentPlaylist = playlist;
                        		broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", playlistFilename);
                        		broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		    this.broadcaster.sendBroadcast(broadcastIntent);
                			}
                		} else {
                    		final Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    		// ERROR_LOADING.
                    		broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.STATUS", this.status.name());
                		    broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", playlistFilename);
                		    this.broadcaster.sendBroadcast(broadcastIntent);
                		}
                	}
                }
            } else if ("com.nortaLin.Audio592225.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// A local snapshot that shadows the static field, so the rest of this branch uses
            	// one playlist even if the field changes.
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		final String playlistId = currentPlaylist.id;
                    // Each extra names a string-array resource; the arrays go to expand in the
                    // order files, titles, descriptions, track types.
                    final int filesResourceId = intent.getIntExtra("com.nortaLin.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.nortaLin.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResourceId = intent.getIntExtra("com.nortaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.nortaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag; if
                    // it is true, savePlaylist rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.nortaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
            		if(this.cancelled) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			this.broadcastError(null, currentPlaylist.id);
            			return;
            		} else if (currentPlaylist != null) {
            			final Resources res = this.getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title, and
							// author, language, description and version are copied in so the built
							// playlist keeps them.
							this.playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descs = res.getStringArray(descResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);
								this.playlistExpander.author = currentPlaylist.author;
								this.playlistExpander.language = currentPlaylist.language;
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.version = currentPlaylist.version;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descs, trackTypes).build();
							}
						}
            		}
            		// A cancelled expander wins over any result, so a partly expanded playlist is
            		// neither broadcast nor saved.
            		if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			this.broadcastError(null, playlistId);
            		} else {
                		if(expandedPlaylist != null) {
                			this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist. The static field is
							// switched to it only below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
        					if(expandedPlaylist != null) {
        						final Intent broadcastIntent = new Intent();
        						broadcastIntent.setAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						Audio592225_PlaylistManager.currentPlaylist = expandedPlaylist;
        						broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        						this.broadcaster.sendBroadcast(broadcastIntent);
        					}	
        					// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
        					// broadcast before PLAYLIST_SAVED or the save error.
        					if(saveAfterExpanding) {
        						this.savePlaylist(expandedPlaylist, filename);
        					}
                		} else {
                			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		this.broadcastError(null, playlistId);
                		}
            		}
            	} else {
        			// Without a current playlist the error carries neither a filename nor a
        			// playlist id.
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, null);
            	}
            } else if ("com.nortaLin.Audio592225.PlaylistManager.action.SAVE".equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.nortaLin.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current, whichever job set it; savePlaylist checks
                // for null.
                this.savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.nortaLin.Audio592225.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only if the load was not cancelled, did not fail and is within maxAge.
     * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
    	this.playlistLoader = new PlaylistLoader();
		if(this.playlistLoader != null) {
	    	try {
	    		// The time is taken before loading, so the time spent reading the file does not
	    		// count toward the cache age.
	    		final long now = System.currentTimeMillis();
	    		this.playlistLoader.load(this, filename);
    			if((this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
    				// nothing loaded
    				if(this.playlistLoader.hasFailed()) {
    					this.setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			} else {
        			final long cacheTime = now - this.playlistLoader.timestamp;
        			// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
        			// cacheTime is 90000000, so the playlist is STALE and null is returned. A
        			// timestamp in the future gives a negative age and is also stale. A maxAge of
        			// 0 or less skips the check.
        			if(maxAge > 0 && (cacheTime < 0 || cacheTime > maxAge)) {
        				this.setStatus(PlaylistStatus.STALE);
        			} else {
                		playlist = this.playlistLoader.createPlaylist(this);
                		this.setStatus(PlaylistStatus.FRESH);
                		// AudioService gets the playlist before onHandleIntent sends
                		// PLAYLIST_LOADED.
                		AudioService.onPlaylistLoaded(playlist);
        			}
    			}
	    	} catch(FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Needs a non-null playlist and a non-empty filename. Any other input, or an IOException,
		// falls through to ERROR_SAVING and an error broadcast carrying the filename, which may be
		// null.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
	    	this.setStatus(PlaylistStatus.SAVING);
	    	// The loader is rebuilt around the playlist, so a save uses a loader of its own,
	    	// separate from any earlier load.
	    	this.playlistLoader = new PlaylistLoader(playlist);
			if(this.playlistLoader == null) {
				return;
			}
	    	try {
	    		this.playlistLoader.save(this, filename);
	    		this.setStatus(PlaylistStatus.SAVED);
	    		this.broadcastSaved(filename);
	    		return;
	    	} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
    
    private void setStatus(final PlaylistStatus newStatus) { 
    	this.status = newStatus;
    	// commit writes synchronously, so readStatus in another component sees the new value once
    	// this returns.
    	this.storeStatus("STATUS", newStatus);
    }
    
    private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.nortaLin.Audio592225.PlaylistManager", MODE_PRIVATE);
    	if(prefs != null) {
    		final SharedPreferences.Editor ed = prefs.edit();
    		if(ed != null) {
        		ed.putString(key,  status.name());
        		ed.commit();
    		}
    	}    	
    }
    
    /**
     * Gives UNKNOWN if nothing was ever stored. The stored name goes through valueOf, which throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant. The value stays
     * in preferences after the service stops.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxtWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxtWrapper.getSharedPreferences("com.nortaLin.Audio592225.PlaylistManager", MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS")) {
        	final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
    	}
    	return status;
    }

	static boolean isExpanding(final ContextWrapper ctxtWrapper) {
		return (Audio592225_PlaylistManager.readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each of these helpers reads the stored status, not the in-memory field, so it works from
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxtWrapper) {
		final PlaylistStatus playlistStatus = Audio592225_PlaylistManager.readStatus(ctxtWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxtWrapper) {
		final PlaylistStatus playlistStatus = Audio592225_PlaylistManager.readStatus(ctxtWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
    
    /**
     * The maximum age is set to 0, so a cached file of any age counts as fresh.
     */
    static Intent createLoadIntent(final Context ctxt, final String filename) {
		final Intent loadIntent = new Intent("com.nortaLin.Audio592225.PlaylistManager.action.LOAD", null, ctxt, Audio592225_PlaylistManager.class);
		loadIntent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.nortaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return loadIntent;
    }
    
    private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", filename);
	    this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.nortaLin.Audio592225.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when they are
		// non-null.
		broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.nortaLin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	    this.broadcaster.sendBroadcast(broadcastIntent);
    }

	/**
	 * Every action and broadcast action string above begins with this prefix; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.nortaLin.Audio592225.PlaylistManager.";
	}
    
}
