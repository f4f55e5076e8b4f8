/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources around the current one, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can poll progress from any component. Each
 * step ends with a local broadcast of success or error. The playlist being worked on sits in a
 * static field that LOAD and EXPAND replace. CANCEL is acted on in onStartCommand, which sets
 * volatile flags that the worker checks after its long steps.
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

public class Audio598289_PlaylistManager extends IntentService
{

    /**
     * The status starts as UNKNOWN, so broadcastError, which reads status.name(), has a value
     * before any setStatus.
     */
    public Audio598289_PlaylistManager()
    {
        super("Audio598289_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service that carries the file name.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.LOAD", null, context, Audio598289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check; without this extra, onHandleIntent uses
        // one day.
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the named file and returns its playlist, or null when the load is cancelled, stale,
     * missing or fails to read. A success is also passed to AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while the load runs.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasError())
                {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        // With the default one-day limit of 86,400,000 ms, a file stamped two days
                        // back has an age of 172,800,000 and is reported STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null without touching status, so it stays LOADING, as
                // set by onHandleIntent; a failed one is ERROR_LOADING.
                if(loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException notFound)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, after which the method returns null.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from any context, with no running service
     * needed. Returns UNKNOWN when nothing is stored. valueOf expects a constant name, which is
     * what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * The action and broadcast names used here start with this prefix, which is also the
     * preferences file name followed by a dot.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist,
     * a null or empty name, or an IOException each end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save also goes through the loader field, which is why onDestroy leaves the
            // loader untouched while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // The status must be set before broadcastError, which copies the current status into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field copy serves this instance's broadcasts; the preferences copy serves readStatus
        // callers elsewhere.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must set the status first. The file name
     * and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the stored status, so they reflect the last committed step even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent,
        // so it is ready whenever a broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Work still pending or running at destruction is cancelled, but the loader is left alone
        // while the status is SAVING.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed before the file name is checked, so pollers see it even for
                // a request that then fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename))
                {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result: the cancelled flag, or either
                    // worker's cancelled state, turns the outcome into CANCELLED_LOADING.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(loaded != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status reported is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    // A null or empty file name fails here without any load being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so later changes to the static field do not
                // affect this expansion.
                Playlist source = currentPlaylist;
                if(source != null)
                {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Each extra names a string-array resource, and all four arrays are handed to
                    // the expander together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a file name
                    // that is not empty. A null name passes this test and then ends in
                    // savePlaylist as ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                    } else
                    if(source != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander is stored in the field before expanding, so
                            // onStartCommand or onDestroy can cancel it during expand.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The source's metadata is copied onto the expander, while the
                                // tracks come from the four arrays.
                                expander.artist = source.artist;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.genre = source.genre;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // This is checked before the result, so an expansion cancelled midway is
                    // reported as cancelled even if build returned a playlist.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and is
                        // broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if(saveAfterExpanding)
                        {
                            // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers
                            // hear of the expansion before any save result.
                            savePlaylist(expanded, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again when it goes ahead, or ERROR_SAVING when the
                // playlist or the name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME"));
            } else
            if("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before super queues it, so CANCEL can
     * reach a load or expansion the worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev905094.app1038528.Audio598289.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any worker still pending or
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance and is reachable from the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the main thread, in onStartCommand and onDestroy, and the
     * worker thread, in onHandleIntent, both use them.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

}
