/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND builds a larger playlist from the loaded one plus tracks held in string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll progress through
 * the static helpers. Results go out as broadcasts carrying the file name, playlist id or status.
 * The loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and SAVE act on
 * whatever the last successful LOAD or EXPAND left there. A CANCEL intent takes effect in
 * onStartCommand as soon as it is delivered, by flagging the file store and builder in flight.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*****************************************************************************************************/
public class Podcast14496_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_NAME = "Podcast14496_PlaylistManager";

    /**
     * Preferences file holding the status key, written by setStatus and read by readStatus from
     * any context of the app.
     */
    public static final String PREFS_NAME = "com.ixritia.maha.Podcast14496.PlaylistManager";
    /**
     * Its value is the name of a PlaylistStatus constant.
     */
    public static final String PREF_NAME_STATUS = "STATUS";

    /**
     * LOAD needs EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String INTENT_ACTION_LOAD = "com.ixritia.maha.Podcast14496.PlaylistManager.action.LOAD";
    /**
     * EXPAND acts on currentPlaylist and needs the four resource-id extras; a filename and the
     * save flag are optional.
     */
    public static final String INTENT_ACTION_EXPAND = "com.ixritia.maha.Podcast14496.PlaylistManager.action.EXPAND";
    /**
     * SAVE writes currentPlaylist to the file named in EXTRA_FILENAME.
     */
    public static final String INTENT_ACTION_SAVE = "com.ixritia.maha.Podcast14496.PlaylistManager.action.SAVE";
    /**
     * CANCEL does its work in onStartCommand; the onHandleIntent branch for it is empty.
     */
    public static final String INTENT_ACTION_CANCEL = "com.ixritia.maha.Podcast14496.PlaylistManager.action.CANCEL";

    /**
     * Carries EXTRA_STATUS, plus the file name or playlist id when the failing step knows one.
     */
    public static final String INTENT_BCAST_ERROR = "com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.ERROR";
    public static final String INTENT_BCAST_PLAYLIST_LOADED = "com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS tells why, for example STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    public static final String INTENT_BCAST_PLAYLIST_NOT_LOADED = "com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BCAST_PLAYLIST_EXPANDED = "com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BCAST_PLAYLIST_SAVED = "com.ixritia.maha.Podcast14496.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Ids of string-array resources read by getStringArray during EXPAND; a missing extra reads as
     * 0.
     */
    public static final String EXTRA_FILE_RES_ID = "com.ixritia.maha.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLE_RES_ID = "com.ixritia.maha.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTION_RES_ID = "com.ixritia.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPE_RES_ID = "com.ixritia.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixritia.maha.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixritia.maha.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit in milliseconds; zero or a negative value turns off the freshness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixritia.maha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ixritia.maha.PlaylistManager.extra.STATUS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixritia.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /***************************************************************************/
    // Begin shared data
    /***************************************************************************/
    // Current playlist, used cross service
    private static Playlist currentPlaylist;

    // Output from the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Objects used in the service
    private volatile PlaylistFile playlistStore;
    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel a build
     * running on the worker thread.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand; the worker checks it after a load and before and
     * after an expand.
     */
    private volatile boolean cancelled;

    /*****************************************************************************************************/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*****************************************************************************************************/
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when the key was never written; otherwise valueOf needs the exact constant
        // name, which setStatus stores.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                Podcast14496_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_NAME_STATUS)) {
                String status = settings.getString(PREF_NAME_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                readStatus=PlaylistStatus.valueOf(status);
            }
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    
    /**
     * Reads the persisted status, not the instance field, so callers need no reference to the
     * service; the value outlives the service until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result=false;
        PlaylistStatus readStatus=readStatus(ctx);
        if (readStatus==PlaylistStatus.LOADING || readStatus==PlaylistStatus.EXPANDING) result=true;
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result=false;
        PlaylistStatus readStatus=readStatus(ctx);
        if (readStatus==PlaylistStatus.SAVING || readStatus==PlaylistStatus.EXPANDING) result=true;
        return result;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        boolean result=false;
        PlaylistStatus readStatus=readStatus(ctx);
        if (readStatus==PlaylistStatus.EXPANDING) result=true;
        return result;
    }
    
    /*****************************************************************************************************/
    // Low-level file operations
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Each call creates a new PlaylistFile and keeps it in the field so a cancel or onDestroy
        // can reach the store in use; only a FRESH outcome returns a playlist.
        Playlist playlist = null;
        playlistStore=new PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the load so the age is measured from when the request started.
                long dateTime=System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled open returns null and sets no status, so the status stays at LOADING;
                // a file that holds no playlist is ERROR_LOADING.
                if (playlistStore.isCancelled()) {
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example with the one-day default of 86,400,000 ms: a file modified 2 hours
                    // earlier gives 7,200,000, within the limit, so FRESH; one modified 30 hours
                    // earlier gives 108,000,000, so STALE and null; a modification time later than
                    // the start gives a negative age, also STALE.
                    long ageMillis=dateTime-playlistStore.lastModified;
                    if (maxAge>0) {
                        if (ageMillis<0 || ageMillis>maxAge) {
                            // Not fresh enough
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        // With maxAge of zero or less, any file that loaded is accepted as FRESH.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // File doesn't exist. Not a huge deal.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null playlist, null name or empty name skip the write and go straight to ERROR_SAVING;
     * otherwise the status moves SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING if the
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error=false;
        if (playlist==null || filename==null || "".equals(filename)) {
            error=true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this store while the status is SAVING and
            // leaves it unflagged.
            playlistStore=new PlaylistFile(playlist);
            if (playlistStore!=null) {
                try {
                    playlistStore.save(this,filename);
                    // Report success
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
            
                    // The Intent contains the custom broadcast action for this app
                    localIntent.setAction(INTENT_BCAST_PLAYLIST_SAVED);
            
                    // Puts the file name into the Intent
                    localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcasts the Intent
                    sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error=true;
                }
            }
        }
        if (error) {
            // Report error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves the extra out.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field, which the broadcasts read, and the preference; commit writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();

        // The Intent contains the custom broadcast action for this app
        localIntent.setAction(INTENT_BCAST_ERROR);

        // Puts the status into the Intent
        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Reads the field, so each caller sets the new status before calling this, or the
        // broadcast would carry the previous one.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename!=null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent
        sendBroadcast(localIntent);
    }
    
    /*****************************************************************************************************/
    public Podcast14496_PlaylistManager() {
        super(SERVICE_NAME);
    }

    /*****************************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*****************************************************************************************************/
    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone so a write in progress is not
        // flagged; in any other state a running or pending store is marked cancelled, and a
        // running or pending expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.cancelState=CancelState.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*****************************************************************************************************/
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            /*****************************************************************************************************/
            if (INTENT_ACTION_LOAD.equals(action)) {
                // Set before the input is checked, so pollers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing name never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist that did load is
                    // still discarded and reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || 
                            (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist!=null) {
                            Intent localIntent = new Intent();
                    
                            // The Intent contains the custom broadcast action for this app
                            localIntent.setAction(INTENT_BCAST_PLAYLIST_LOADED);
                    
                            // Puts the file name into the Intent
                            localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist; every failed or
                            // stale load keeps the previous one.
                            currentPlaylist=playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcasts the Intent
                            sendBroadcast(localIntent);
                        }
                    } else {
                        // Report that no playlist was loaded
                        Intent localIntent = new Intent();

                        // The Intent contains the custom broadcast action for this app
                        localIntent.setAction(INTENT_BCAST_PLAYLIST_NOT_LOADED);

                        // Puts the status into the Intent
                        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist left behind, so receivers can tell a stale
                        // file from a missing or unreadable one.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcasts the Intent
                        sendBroadcast(localIntent);
                    }
                }
            /*****************************************************************************************************/
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expand works on one playlist even if
                // currentPlaylist changes meanwhile.
                Playlist unExpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unExpandedPlaylist != null) {
                    String unExpandedId = unExpandedPlaylist.getId();
                    int filesArrayId = intent.getIntExtra(
                            EXTRA_FILE_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(
                            EXTRA_TITLE_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(
                            EXTRA_DESCRIPTION_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(
                            EXTRA_TRACK_TYPE_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding=false;
                    // An empty name turns saving off; a null name still reads the flag, and
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if ("".equals(filename)) saveAfterExpanding=false;
                    else saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Nothing is built; reported once, below.
                    } else if (unExpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the loaded playlist's id and title, copies
                            // its other fields and existing tracks, then appends tracks built from
                            // the four resource arrays.
                            expander=new PlaylistBuilder(unExpandedPlaylist.getId(), unExpandedPlaylist.getTitle());
                            if (expander != null) {
                                String[] trackFiles = resources
                                        .getStringArray(filesArrayId);
                                String[] trackTitles = resources
                                        .getStringArray(titlesArrayId);
                                String[] trackDescriptions = resources
                                        .getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesArrayId);
                                expandedPlaylist = expander
                                        .setDescription(unExpandedPlaylist.getDescription())
                                        .setCreated(unExpandedPlaylist.getCreated())
                                        .setImage(unExpandedPlaylist.getImage())
                                        .setOwnerClass(unExpandedPlaylist.getOwnerClass())
                                        .setLoadMode(unExpandedPlaylist.getLoadMode())
                                        .setTracks(unExpandedPlaylist.getTracks())
                                        .addTracks(trackFiles,
                                                trackTitles,
                                                trackDescriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation before or during the build takes priority over a built result,
                    // so a cancelled expand never replaces currentPlaylist.
                    if (cancelled || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The error carries the id of the playlist that was being expanded.
                        broadcastError(null, unExpandedId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                    
                            // The Intent contains the custom broadcast action for this app
                            localIntent.setAction(INTENT_BCAST_PLAYLIST_EXPANDED);
                    
                            // Puts the playlist id into the Intent
                            localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist=expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                            // Broadcasts the Intent
                            sendBroadcast(localIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Report failure to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unExpandedId);
                    }
                } else {
                    // Report failure to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so there is no id to report.
                    broadcastError(null, null);
                }
            /*****************************************************************************************************/
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // Set here even when savePlaylist then rejects the input and switches to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            /*****************************************************************************************************/
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
            /*****************************************************************************************************/
            }
        }
    }

    /*****************************************************************************************************/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes queued intents one at a time on the worker, so a CANCEL must act here to reach
        // work already running.
        if (intent!=null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (playlistStore!=null) {
                    playlistStore.cancelState=CancelState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // A CANCEL is still passed on and queued; it reaches the empty CANCEL branch in
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);

    }
}
/*****************************************************************************************************/
// End shared data
/*****************************************************************************************************/
