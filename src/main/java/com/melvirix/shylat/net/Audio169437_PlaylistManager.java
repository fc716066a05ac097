/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND rebuilds the static current playlist from four string-array
 * resources through Playlist.PlaylistBuilder and can then save it. SAVE writes the current
 * playlist. Every state change goes through setStatus, which updates a volatile field and writes
 * the status name to shared preferences, where the static query methods read it. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the loader and builder before the intent is
 * queued.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169437_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors; it is replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio169437_PlaylistManager() {
        super("Audio169437_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which tests age only when it is
	 * above 0; an intent without the extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
		        "com.melvirix.shylat.net.Audio169437.PlaylistManager.action.LOAD", null,
                context, Audio169437_PlaylistManager.class);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	// Returns the built playlist, or null if it wasn't loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist existingPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {            
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long currTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null;
                // onHandleIntent then decides which broadcast to send.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                     // Too old, or saved with a timestamp in the future.
                     long timeLoaded = playlistLoader.timestamp;
                     long timeDiff = currTimeMillis - timeLoaded;
                     // Example: a one-day limit (86,400,000 ms) and a file saved 25 hours ago give
                     // a difference of 90,000,000, so the status is STALE and null is returned.
                     if(maxAgeMillis > 0 && (timeDiff < 0L || timeDiff > maxAgeMillis)) {
                         setStatus(PlaylistStatus.STALE);
                     }
                     else {
                         existingPlaylist = playlistLoader.getPlaylist(this);                       
                         setStatus(PlaylistStatus.FRESH);
                         // AudioService receives the playlist here, before onHandleIntent
                         // publishes it and broadcasts.
                         AudioService.onPlaylistLoaded(existingPlaylist);                      
                     }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        }
        
        return existingPlaylist;
    }

	/**
	 * Reads the persisted status, so it reflects the last setStatus made by any instance; UNKNOWN
	 * when nothing was stored. valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.melvirix.shylat.net.Audio169437.PlaylistManager", Context.MODE_PRIVATE);
        
        if(prefs != null && prefs.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return retVal;
	}
		
	public static String getPrefsName() {
		return "com.melvirix.shylat.net.Audio169437.PlaylistManager";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
     * Like the other status helpers, this sees only the value last committed to preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context){
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
 
    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING with an
     * error broadcast, as does an IOException; only success returns early.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if(playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if(playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so a write in progress is not interrupted;
    	// otherwise a pending or running load is marked cancelled, and a pending or running build
    	// is cancelled.
    	if(status != PlaylistStatus.SAVING)
    		if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                long maxAgeMilliSecs = intent.getLongExtra("com.melvirix.shylat.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L /* = 1 day */);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns, so a playlist that finished
                    // loading after a cancel is discarded.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
        			        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);        			
                    }
                    else {				
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so receivers
                                // that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
            				// ERROR_LOADING, or still LOADING when the loader failed without an
            				// exception.
            				broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS", status.name());
            				broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", filename);
            				broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

        		// Expansion works on the static playlist, so a load must have finished, or
        		// setCurrentPlaylist must have been called, beforehand.
        		Playlist playlistToExpand = currentPlaylist;

           		if(playlistToExpand == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
           		
           		String playlistID = playlistToExpand.id;
        		Playlist builtPlaylist = null;

    			// Each id defaults to 0, which is not a valid resource id, so callers need to
    			// supply all four.
    			int resIDToExpandFiles = intent.getIntExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILES_RES_ID", 0);
    			int resIDToExpandTitles = intent.getIntExtra("com.melvirix.shylat.net.PlaylistManager.extra.TITLES_RES_ID", 0);
    			int resIDToExpandDescriptions = intent.getIntExtra("com.melvirix.shylat.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			int resIDToExpandTrackTypes = intent.getIntExtra("com.melvirix.shylat.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String filename = intent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME");
    			// A null filename passes this test; if the flag is set, savePlaylist then reports
    			// ERROR_SAVING.
    			boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.melvirix.shylat.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

    			if(cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.id);
    				builtPlaylist = null;
    				return;
    			}
    			else if(playlistToExpand != null){
    				Resources res = getResources();
    				if(res != null) {
        				playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                		if(playlistExpander != null) {
                			String[] files = res.getStringArray(resIDToExpandFiles);
                			String[] titles = res.getStringArray(resIDToExpandTitles);
                			String[] descriptions = res.getStringArray(resIDToExpandDescriptions);
                			String[] trackTypeStrings = res.getStringArray(resIDToExpandTrackTypes);
            				
                			// Name, id, description, source and sort order are copied from the
                			// existing playlist; only the tracks come from the resource arrays.
                			Playlist.PlaylistBuilder builder = playlistExpander;
                			builder.description = playlistToExpand.description;
                			builder.sourceId = playlistToExpand.sourceId;
                			builder.sourceType = playlistToExpand.sourceType;
                			builder.sortOrder = playlistToExpand.sortOrder;
                			builtPlaylist = builder
                					.addTracks(files, titles, descriptions, trackTypeStrings).build();
                		}
    				}
    			}

    			// If the builder was cancelled during the build, nothing is published, even when a
    			// playlist was produced.
    			if(playlistExpander != null && playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistID);
    				return;
    			}
    			
    			if(builtPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);

    				// AudioService gets the expanded playlist.
    				AudioService.onPlaylistExpanded(builtPlaylist);

    				if(builtPlaylist != null) {
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// As with loading, the static playlist is replaced before the broadcast
        				// goes out.
        				currentPlaylist = builtPlaylist;
        				broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
        				broadcaster.sendBroadcast(broadcastIntent);
    				}

    				// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
    				// then to SAVED or ERROR_SAVING.
    				if(save)
    					savePlaylist(builtPlaylist, filename);
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistID);
    			}
            }
            else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.melvirix.shylat.net.Audio169437.PlaylistManager.action.CANCEL".equals(action)) {
            	; // handled in onStartCommand();
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(!"com.melvirix.shylat.net.Audio169437.PlaylistManager.action.CANCEL".equals(action))
				;
			else {
				// This runs on the main thread while the worker may still be inside
				// onHandleIntent, so the flags go through volatile fields that the worker checks.
				// The call to super below still queues the CANCEL intent, which onHandleIntent
				// ignores.
				this.cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Every status change is both kept in memory and persisted for the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);    
    }

    private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences("com.melvirix.shylat.net.Audio169437.PlaylistManager", Context.MODE_PRIVATE);
        
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
            	editor.putString(key, value.name());
            	// commit writes synchronously, so the new value is readable through getStatus as
            	// soon as setStatus returns.
            	editor.commit();
           }
        }
	}

	/**
	 * The current status name is always included so receivers can tell the kind of failure; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melvirix.shylat.net.Audio169437.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.STATUS", status.name());        
        if(filename != null)
        	broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.FILENAME", filename);
        if(playlistID != null)
        	broadcastIntent.putExtra("com.melvirix.shylat.net.PlaylistManager.extra.PLAYLIST_ID", playlistID);        	
		broadcaster.sendBroadcast(broadcastIntent);
    }
}
