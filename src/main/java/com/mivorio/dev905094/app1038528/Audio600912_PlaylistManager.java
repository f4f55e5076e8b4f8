/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with getPrefix. Each
 * step records a PlaylistStatus in the status field and in private SharedPreferences, so the
 * static accessors can read progress from any context without a service instance. The current
 * playlist lives in a static field: a load fills it, an expand reads it as its source and replaces
 * it, and a save writes it to a file. Cancel requests are caught in onStartCommand on the main
 * thread, so the fields both threads touch are volatile.
 */
package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600912_PlaylistManager extends IntentService {
    /**
     * Private preferences file for the last status, stored under KEY_STATUS; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Outgoing broadcast actions, all sent through LocalBroadcastManager; ERROR_ACTION carries the
     * failing status name in EXTRA_STATUS.
     */
    private final static String PLAYLIST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ERROR_ACTION = getPrefix() + "broadcast.ERROR";

    /**
     * Incoming request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, CANCEL in
     * onStartCommand.
     */
    private final static String LOAD_ACTION = getPrefix() + "action.LOAD";
    private final static String EXPAND_ACTION = getPrefix() + "action.EXPAND";
    private final static String SAVE_ACTION = getPrefix() + "action.SAVE";
    private final static String CANCEL_ACTION = getPrefix() + "action.CANCEL";

    /**
     * Extra keys used by both requests and broadcasts; EXTRA_FILENAME names the playlist file both
     * ways, and the RES_ID extras name the string-array resources used for expanding.
     */
    private final static String EXTRA_FILENAME = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MS = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.STATUS";

    /**
     * Age limit used when a LOAD intent carries no EXTRA_MAX_AGE_MS; a file older than one day is
     * then reported as STALE.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    /**
     * Status of this instance; the broadcasts read it, so setStatus must run before any broadcast
     * that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service, which an IntentService stops once its queue drains;
     * callers share it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist mPlaylist;
    /**
     * The current file job and expansion job, kept so that onStartCommand and onDestroy can ask a
     * running job to stop.
     */
    private volatile Playlist.PlaylistFile mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Checked after a load and before an expand; a LOAD or EXPAND that sees it ends as
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean mCancelled;

    /**
     * Created in onCreate; every result and error broadcast goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager mBroadcastMgr;

    public Audio600912_PlaylistManager() {
        super("Audio600912_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the freshness check in
     * loadPlaylist, so any file that loads without error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio600912_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the load succeeds and passes the age check, and otherwise null,
     * with the reason left in status; the caller does the broadcasting.
     */
    private Playlist loadPlaylist(String sourceFile, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistFile();

        if (mLoader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                mLoader.load(this, sourceFile);
                // If the loader reports cancellation, status is left as the caller set it and null
                // is returned; its own error is ERROR_LOADING.
                if (!mLoader.isCancelled() && !mLoader.hasError()) {
                    // Example: with a max age of one day (86400000 ms) and a timestamp two hours
                    // before now, age is 7200000, so the playlist is FRESH; a timestamp later than
                    // now gives a negative age, which is STALE unless the check is off.
                    long age = now - mLoader.timestamp;
                    if (maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds)) {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in mPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (mLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any context even while the service is not
     * running, and gives UNKNOWN if nothing is stored yet. valueOf needs the stored text to be a
     * constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common prefix for the action names; it is static because the static action constants are
     * initialised with it.
     */
    public static String getPrefix() {
        String packageName = "com.mivorio.dev905094.app1038528";
        return packageName + ".Audio600912.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the source playlist for a later EXPAND or SAVE request without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save reaches SAVED.
     */
    private void savePlaylist(Playlist playlist, String sourceFile) {
        if (playlist != null && sourceFile != null && !"".equals(sourceFile)) {
            setStatus(PlaylistStatus.SAVING);

            mLoader = new Playlist.PlaylistFile(playlist);
            if (mLoader == null) {
                return;
            }

            try {
                mLoader.save(this, sourceFile);
                setStatus(PlaylistStatus.SAVED);

                Intent bcast = new Intent();
                bcast.setAction(PLAYLIST_SAVED_ACTION);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, sourceFile);
                mBroadcastMgr.sendBroadcast(bcast);

                // Returning here skips the error handling that follows the if block.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sourceFile, null);
    }

    /**
     * Updates the field and persists the same value; commit writes synchronously, so a readStatus
     * call made right afterwards sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs;

        status = newStatus;

        // Save status to local storage
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String sourceFile, String playlistId) {
        Intent bcast = new Intent();

        bcast.setAction(ERROR_ACTION);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason comes from the status field, so callers set the failing status before calling
        // this.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (sourceFile != null) {
            bcast.putExtra(EXTRA_FILENAME, sourceFile);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastMgr.sendBroadcast(bcast);
    }

    // Accessors
    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }
    /**
     * These accessors read the persisted status rather than the field, so they need only a
     * context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An unfinished load is marked cancelled, but the file job is left alone while SAVING so that
     * a save in progress is not cut off; an unfinished expansion is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
                mLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename is checked, so an empty request still
            // ends with ERROR_LOADING.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always sends 0, which
                // turns the age check off.
                final long maxAgeInMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_IN_MILLISECONDS);

                if (sourceFile != null && !"".equals(sourceFile)) {
                    Playlist playlist = loadPlaylist(sourceFile, maxAgeInMilliseconds);

                    // Cancellation wins over any result: even a playlist that loaded is dropped
                    // and reported as CANCELLED_LOADING.
                    if (mCancelled
                            || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFile, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the loaded playlist
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_LOADED_ACTION);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            mPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, sourceFile);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastMgr.sendBroadcast(bcast);
                        }
                    }
                    else {
                        // Broadcast that the playlist was not loaded
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why from the status: STALE, NOT_FOUND or ERROR_LOADING.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, sourceFile);
                        mBroadcastMgr.sendBroadcast(bcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFile, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                // Expands the playlist held in mPlaylist using four string-array resources whose
                // ids come from the intent extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist sourcePlaylist = mPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            mExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (mExpander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source's descriptive fields so that the built
                                // playlist keeps the same metadata.
                                mExpander.description = sourcePlaylist.description;
                                mExpander.album = sourcePlaylist.album;
                                mExpander.artist = sourcePlaylist.artist;
                                mExpander.genre = sourcePlaylist.genre;
                                playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If a cancel reached the expander while it was expanding, the result is
                    // discarded.
                    if ((mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, which also replaces
                        // mPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on mPlaylist holds the expanded list, so a later SAVE
                            // writes this version.
                            mPlaylist = playlist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastMgr.sendBroadcast(bcast);
                        }

                        // The save runs within the same request, so SAVED or ERROR_SAVING replaces
                        // the EXPANDED status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // Saves whatever mPlaylist holds at this point, whether from a load, an expand or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = mPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand, so it takes effect before queued work runs
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a job already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && CANCEL_ACTION.equals(action)) {
                // Stop any further loading or expanding for the rest of the service's lifetime
                mCancelled = true;

                // Ask the loader to stop
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                // Ask the expander to stop at its next opportunity
                if (mExpander != null) {
                    mExpander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels any job still running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
