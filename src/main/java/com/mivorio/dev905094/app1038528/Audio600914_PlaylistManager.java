package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is run to load, expand or save the current playlist.
 */
public class Audio600914_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILENAME = "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives. It
	 * is shared by all callers.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile store;
	private volatile boolean cancelled;

	/**
	 * Create an intent that makes this service load a playlist from a file.
	 * 
	 * @param context
	 * @param filename The filename to load the playlist from.
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio600914_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
				Audio600914_PlaylistManager.class);
		// Store the filename
		intent.putExtra(Audio600914_PlaylistManager.EXTRA_FILENAME, filename);
		// Store the max age of the file
		intent.putExtra(Audio600914_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Create a new PlaylistManager
	 */
	public Audio600914_PlaylistManager() {
		// Names the worker thread that handles the queued intents one after another.
		super("Audio600914_PlaylistManager");
	}

	/**
	 * Load a saved playlist.
	 * 
	 * @param filename
	 * @param maxAge A value greater than zero represents the maximum age in milliseconds of the file. If the file is
	 *            older than this, then the cached playlist will not be used.
	 * @return The loaded playlist, or null if none could be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Uses the loader to do the actual work.
		store = new Playlist.PlaylistFile(); // Don't set any track type files or other
		// info. Just load a previously stored
		// file.
		if (store != null) {
			try {
				long lStartTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasError()) {
					// A negative elapsed time means the stored timestamp is after the start time;
					// the check below treats that as stale too. Example: with maxAge 86400000 and
					// a file saved 25 hours earlier, the elapsed time is 90000000, so the status
					// becomes STALE.
					long lElapsedTimeFromCache = lStartTime - store.timestamp;
					// Cache has expired...
					if ((maxAge > 0L) && ((lElapsedTimeFromCache < 0) || (lElapsedTimeFromCache > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else {
					// A failed load is ERROR_LOADING; the caller reports a cancelled one.
					if (store.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Reached only if the file loaded, was not cancelled, and was fresh enough or had
				// no age limit.
				Playlist loadedPlaylist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Find out if an expander is currently expanding a playlist.
	 * 
	 * @param context Used for accessing the status.
	 * @return boolean Is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Find out if a loader is currently loading or expanding a playlist.
	 * 
	 * @param context Used for accessing the status.
	 * @return boolean Is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here, and in isSavingOrExpanding, because an expand may end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Find out if a loader is currently saving or expanding a playlist.
	 * 
	 * @param context Used for accessing the status.
	 * @return boolean Is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Find out the status of the loader.
	 * 
	 * @param context
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is kept in shared preferences rather than only in the field, so the static
		// queries can read it without a service instance. valueOf throws if the stored string is
		// not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences(Audio600914_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio600914_PlaylistManager.PREF_STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(
						Audio600914_PlaylistManager.PREF_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The prefix for all actions.
	 * 
	 * @return string
	 */
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string. The extra keys use a different
		// prefix.
		return "com.mivorio.dev905094.app1038528.Audio600914.PlaylistManager.";
	}

	/**
	 * Write a playlist to a file.
	 * 
	 * @param playlist Playlist
	 * @param filename The filename to write the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid argument still produces an error broadcast. With a null filename, that
		// broadcast carries no filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistFile(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// A playlist has been saved.
				Intent outIntent = new Intent();
				outIntent.setAction(Audio600914_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio600914_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio600914_PlaylistManager.PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(Audio600914_PlaylistManager.BROADCAST_ACTION_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status
		outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(outIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result is sent through it.
		// Broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If this is a loader and in progress, cancel it, but not while saving a playlist.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		// If this is an expander and in progress, cancel it.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio600914_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio600914_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Audio600914_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist was loaded, and the loaded playlist
					// is then not made current.
					if (cancelled || ((store != null) && store.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// A playlist has been loaded.
							Intent outIntent = new Intent();
							outIntent.setAction(Audio600914_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = loadedPlaylist;
							outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_FILENAME, filename);
							outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						// No playlist could be loaded.
						Intent outIntent = new Intent();
						outIntent.setAction(Audio600914_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_STATUS, status.name());
						outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
			} else if (Audio600914_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four resource ids are needed. A missing extra leaves 0, and
					// getStringArray throws for id 0.
					final int filesResId = intent.getIntExtra(
							Audio600914_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio600914_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio600914_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio600914_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio600914_PlaylistManager.EXTRA_FILENAME);
					// Only save if the filename is not empty and the
					// SAVE_AFTER_EXPANDING extra saved with the intent is true.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audio600914_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returns without the expanded broadcast or the save after expanding.
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// A playlist has been expanded.
							Intent outIntent = new Intent();
							outIntent.setAction(Audio600914_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast for the same reason as on load.
							currentPlaylist = expandedPlaylist;
							outIntent.putExtra(Audio600914_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio600914_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Audio600914_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio600914_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is how to "cancel."
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio600914_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Written on the main thread and read by the worker thread, which is why the field
				// is volatile. It is never reset, so later loads or expands handled by this
				// instance report cancelled.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel action is handled here on the main thread, before the intent is queued,
		// because onHandleIntent runs queued intents one at a time on a worker thread. Handled
		// only there, cancel would wait until the running load or expand had finished. The cancel
		// intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
