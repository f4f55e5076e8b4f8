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

/**
 * Background worker that loads, expands and saves playlists one intent at a time. Each outcome
 * goes out as a local broadcast, and the last status is stored in SharedPreferences so other
 * components can query it through readStatus.
 */
public class Audio600910_PlaylistManager extends IntentService
{
  /**
   * Prefix for actions and broadcasts
   */
  private static final String PREFIX = "com.mivorio.dev905094.app1038528.Audio600910.PlaylistManager.";

  /**
   * Prefix for extras
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.";

  /**
   * Name of the SharedPreferences file that holds the status
   */
  private static final String PREFERENCES_NAME = "com.mivorio.dev905094.app1038528.Audio600910.PlaylistManager";

  /**
   * Action to load a playlist
   */
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";

  /**
   * Action to expand remote list
   */
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  /**
   * Action to save a playlist
   */
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";

  /**
   * Action to cancel loading or expansion in progress
   */
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  /**
   * Broadcast actions sent when a request finishes. Receivers must register for these exact
   * strings, which are built from PREFIX.
   */
  private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  /**
   * Extra keys shared by the request intents and the outgoing broadcasts.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Preference key under which the name of the current PlaylistStatus value is stored
   * 
   */
  private static final String STATUS = "STATUS";
  
  /**
   * The playlist currently being used.
   * 
   * This will be set to the loaded or expanded playlist, depending on whether 
   * expansion is occurring or has completed
   *  
   */
  private static Playlist currentPlaylist;
  
  /**
   * A LocalBroadcastManager instance to use sending messages
   */
  private LocalBroadcastManager broadcastManager;
    
  /**
   * The expander for the current remote playlist
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * The loader for the current playlist file
   */
  private volatile Playlist.PlaylistFile playlistFile;

  /**
   * Current status
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * A value to indicate whether user has cancelled the loading of a playlist or
   * expansion of a remote list.
   */
  private volatile boolean cancelled;
  
  /**
   * Maximum age (one day) for playlist files used when a load request gives none
   */
  private static final long MAX_PLAYLIST_FILE_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

  /**
   * IntentService needs a public no-argument constructor so the system can create it. The name is
   * used for the worker thread.
   */
  public Audio600910_PlaylistManager()
  {
    super("Audio600910_PlaylistManager");
  }

  /**
   * Create an Intent to load the specified playlist file regardless of its age
   * @param filename
   *          the playlist file name without file path (to be found in filesDir
   *          directory)
   * 
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit intent aimed at this service. The data Uri is null, so only the extras carry the
    // request.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio600910_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file loads however
    // old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return(intent);
    
  } // end of createLoadIntent


  /**
   * Load the current playlist file.
   * <p>
   * This also checks the playlist's age. Passing a value of 0 for
   * the maximum age will force the load to proceed.
   * 
   * @param playlistFileName
   *          the playlist file name without file path (to be found in filesDir
   *          directory)
   *          
   * @param maxAgeInMilliSeconds
   *          the maximum age for which a playlist will be accepted; if the playlist is older
   *          than this, it is treated as stale. If caller wants playlist to be loaded regardless
   *          how old it is, pass a value of 0 for maxAgeInMilliSeconds
   *          
   * @return the newly-loaded playlist. null indicates that playlist failed to load or is
   *         too-old.           
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliSeconds)
  {
    // Stays null for a stale, cancelled, failed or missing file, and callers treat null as not
    // loaded.
    Playlist result = null;

    // Kept in a field so onStartCommand and onDestroy can cancel this load from another thread.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so the time spent reading does not count toward the
        // file's age.
        long fileTime = System.currentTimeMillis();

        playlistFile.load(this, playlistFileName);

        // A cancelled load leaves the result null and does not change the status here; the
        // caller then reports the outcome. A failed load is ERROR_LOADING.
        if (playlistFile.isCancelled() == false && playlistFile.hasError() == false)
        {
          long playlistFileAge = fileTime - playlistFile.timestamp;
          // The age check applies only when the maximum is positive. A negative age, meaning a
          // timestamp in the future, also counts as stale. Example: with a maximum of 86400000 and
          // a timestamp 90000000 ms old, the age is 90000000, so the status is STALE.
          if (maxAgeInMilliSeconds > 0 && (playlistFileAge < 0 || playlistFileAge > maxAgeInMilliSeconds))
          {
            /*
             *  Treat playlist as not loaded
             */
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told about the new playlist before the caller sends
            // BROADCAST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (playlistFile.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      catch (FileNotFoundException fe)
      {
        // A missing file gets its own status so receivers can tell it apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }

      catch (IOException ie)
      {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (result);

  } // end of loadPlaylist

  /**
   * Reads the stored status rather than the instance field, so any component holding a context can
   * call it, even when the service is not running. Returns UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (playlistPreferences != null)
    {
      if (playlistPreferences.contains(STATUS) == true)
      {
        // The stored value is an enum constant name written by setStatus, so valueOf turns it back
        // into the constant.
        status = PlaylistStatus.valueOf(playlistPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return(status);
    
  } // end of readStatus


  /**
   * @return the prefix for the actions and broadcasts
   */
  public static String getActionPrefix()
  {
    // Must stay equal to PREFIX so outside code builds action and broadcast names that match.
    return( "com.mivorio.dev905094.app1038528.Audio600910.PlaylistManager.");
    
  } // end of getActionPrefix


  /**
   * @param playlist
   *          the playlist to set currentPlaylist to
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Static, so the playlist is shared with other components and across service instances.
    // Expansion reads it as its input.
    currentPlaylist = playlist;
    
  } // end of setCurrentPlaylist

  /**
   * Save the specified playlist to file using the supplied filename
   * 
   * @param playlist
   *          the playlist to save
   * 
   * @param filename
   *          the filename (without any path) to use for saving
   *          
   */
  private void savePlaylist(Playlist playlist, String filename)
  { 
    // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
    // broadcast.
    if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
    {
      // Storing SAVING first makes onDestroy leave the loader running and lets isSavingOrExpanding
      // report the save.
      setStatus(PlaylistStatus.SAVING); 

      playlistFile = new Playlist.PlaylistFile(playlist);
      
      if (playlistFile == null)
      {
        return;
      }

      boolean saveSucceeded = false;
      
      try
      {
        playlistFile.save(this, filename);
        saveSucceeded = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        saveSucceeded = false;
      }
      
      if (saveSucceeded)
      {
        setStatus(PlaylistStatus.SAVED);

        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
        // Returning here means the error path below is reached only for bad input or a failed
        // write.
        return;
      }
      
    } // end of try to save playlist...

    // The filename may be null here. In that case it is left out of the error broadcast.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    
  } // end of savePlaylist
  
  
  /**
   * Set the current status and update the SharedPreference file
   * 
   * @param newStatus status to set
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated even if the preference write cannot happen, so broadcastError still
    // reports the new status.
    status = newStatus;
    SharedPreferences playlistPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (playlistPreferences != null)
    {
      SharedPreferences.Editor editor = playlistPreferences.edit();
      if (editor != null)
      {
        editor.putString(STATUS, newStatus.name());
        // commit() writes synchronously, so readStatus in another component sees the value as soon
        // as this returns. It runs on the worker thread.
        editor.commit();
      }
    }
    
    return;
    
  } // end of setStatus
  
  
  /**
   * General broadcast of error status
   * 
   * @param filename
   *          of the playlist
   *          
   * @param playlistId
   *          of the playlist
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Receivers get the status that caused the error, so setStatus must be called before this
    // method.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(errorIntent);
    
  } // end of broadcastError

  
  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist()
  {
    return (currentPlaylist);
    
  } // end of getCurrentPlaylist

  
  /**
   * @return true if the playlist manager is currently expanding
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // Based on the stored status, so it reflects the last value written even after the service has
    // stopped.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
    
  } // end of isExpanding


  /**
   * @return true if the playlist manager is currently loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    
  } // end of isLoadingOrExpanding


  /**
   * @return true if the playlist manager is currently saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    
  } // end of isSavingOrExpanding


  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Created before any intent is handled. All broadcasts go through this instance.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
  } // end of onCreate


  @Override
  public void onDestroy()
  {
    // A save that is under way is left to finish. Loads and expansions are cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      /*
       *  Don't stop the loader while the playlist is being saved
       */
      if (playlistFile != null)
      {
        if ((playlistFile.isPending()) || (playlistFile.isRunning()))
        {
          // Setting the state directly is how the loader is told to stop reading or writing.
          playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
      }
    }
    
    if (playlistExpander != null)
    {
      if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
      {
        playlistExpander.cancel();
      }
    }
    
    super.onDestroy();
    
  } // end of onDestroy
  

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the extras are read, so isLoadingOrExpanding stays true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // An intent without the extra uses the one-day default. createLoadIntent always passes 0,
        // which skips the age check.
        final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_FILE_AGE_MILLISECONDS);

        if ((playlistFileName != null) && ("".equals(playlistFileName) == false))
        {
          Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeInMilliSeconds);
          // A cancel can arrive through onStartCommand while loading is in progress. Any of the
          // three flags turns the outcome into CANCELLED_LOADING instead of loaded or not loaded.
          if ((cancelled == false) && ((playlistFile == null) || (playlistFile.isCancelled() == false))
              && ((playlistExpander == null) || (playlistExpander.isCancelled() == false)))
          {
            /*
             * If the load succeeded, notify activity that playlist was loaded so
             * the newly-loaded playlist can be displayed
             */
            if (loadedPlaylist != null)
            {
              /* Use callback to notify */
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // currentPlaylist is set before the broadcast so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = loadedPlaylist;
              
              loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

              broadcastManager.sendBroadcast(loadedIntent);
            }
            else
            {
              /*
               *  If load not successful, notify the activity so user can be notified...
               */
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_NOT_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so the user can be told why the load failed.
              loadedIntent.putExtra(EXTRA_STATUS, status.name());
              loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(playlistFileName, null);
          }
          
        } // end of try to load playlist file
        else
        {
          // A null or empty filename is an error before any file is touched.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        /*
         * Get all of the details of the expand operation...
         */
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on the playlist last loaded or set. Without one it ends in
        // ERROR_EXPANDING.
        Playlist loadedPlaylist = currentPlaylist;
        Playlist newPlaylist = null;

        if (loadedPlaylist != null)
        {
          /*
           *  Keep a copy of the playlistId
           */
          String playlistId = loadedPlaylist.id;
          
          int remoteFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs both the flag and a filename that is not empty.
          boolean saveAfterExpansion = "".equals(playlistFileName) == false &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // A cancel received before expansion starts skips the expansion completely.
          if (cancelled == true)
          {
            /*
             * User has cancelled so don't expand the remote list
             */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          }
          else if (loadedPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in a field so onStartCommand can cancel it. The loaded playlist's metadata is
              // copied so the expanded playlist keeps it.
              playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (playlistExpander != null)
              {
                /*
                 *  Okay, now attempt to expand each remote playlist
                 */
                String[] remoteFiles = resources.getStringArray(remoteFilesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                playlistExpander.artist = loadedPlaylist.artist;
                playlistExpander.link = loadedPlaylist.link;
                playlistExpander.description = loadedPlaylist.description;
                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
 
                newPlaylist = playlistExpander.expand(remoteFiles, titles, descriptions, trackTypes).build(); 
              }
            }
          }
          
          // Cancellation wins over any result that expand returned.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            /*
             *  Expansion was cancelled...
             */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null)
          {
            /*
             *  Got a playlist; assume all is okay...
             */
            setStatus(PlaylistStatus.EXPANDED);

            /*
             * Notify activity that playlist was expanded so
             * the new playlist can be displayed
             */
            if (loadedPlaylist != null)
            {
              // AudioService gets the expanded playlist. currentPlaylist is replaced with it
              // before BROADCAST_EXPANDED goes out.
              AudioService.onPlaylistExpanded(newPlaylist);

              if (newPlaylist != null)
              {
                /*
                 *  Use callback to notify
                 */
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_EXPANDED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
                currentPlaylist = newPlaylist;
                
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            
            /*
             *  If so requested, save the new playlist
             */
            if (saveAfterExpansion)
            {
              // The save runs after the expanded broadcast, so the status goes EXPANDED, then
              // SAVING, then SAVED or ERROR_SAVING.
              savePlaylist(newPlaylist, playlistFileName);
            }
            
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist may reject the input. The status then moves straight from SAVING to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        Playlist loadedPlaylist = currentPlaylist;
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(loadedPlaylist, playlistFileName);
        
      } // end of save playlist action
      else if (ACTION_CANCEL.equals(action))
      {
        // Queued intents run one at a time, so a cancel handled here would wait behind the work it
        // is meant to stop.
        ; // do nothing; action is handled by onStartCommand()
      }
    }

    return;

  } // end of onHandleIntent


  /**
   * Handle the cancel request before it is queued
   */  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as the intent arrives, so it can flag cancellation while
    // onHandleIntent is busy on the worker thread. This is why the shared fields are volatile.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;

      if (playlistFile != null)
      {
        /*
         * Get out of loading file or remote url read...
         */
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }
      // The cancel intent is still handed to super below, so it is also queued and later reaches
      // the empty ACTION_CANCEL branch.
      stopSelf(); 
    }
   
    /*
     *  Let the super class handle the intent...
     */
    return super.onStartCommand(intent, flags, startId);
    
  } // end of onStartCommand

} // end of Audio600910_PlaylistManager
