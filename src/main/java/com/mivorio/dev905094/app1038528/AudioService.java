/*
 * A Service, both started and bound, that plays one Playlist through a single MediaPlayer. PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents drive onStartCommand. startCurrent releases the old
 * player, picks the source (an asset under the playlist folder, a cached file or the remote uri)
 * and prepares it asynchronously, and the MediaPlayer callbacks then start playback, advance the
 * playlist or stop. Every state change goes through setState, which mirrors it into the playlist,
 * enters or leaves the foreground and broadcasts it. A PLAY for a playlist the service lacks can
 * ask the playlist's manager to load it, then waits for the manager's PLAYLIST_LOADED broadcast.
 */
package com.mivorio.dev905094.app1038528;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the playlist's folder, remote files (their cached
 * copy when one is on disk) and live streams. Reports by local broadcast, and stays in the
 * foreground with a notification that reopens the playlist's owner screen while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no player; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev905094.app1038528.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is used for every track, so each startForeground on entering Playing replaces
     * the one notification.
     */
    private static final int NOTIFICATION_ID = 1038528;

    /** The playlist a manager loaded or expanded last; a PLAY for its id plays from it. */
    private static volatile Playlist managedPlaylist;

    /**
     * Milliseconds to seek to once the next track is prepared; onPrepared uses it only when
     * positive and then resets it to 0, so it applies to one track.
     */
    public int startPosition;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer; duration, position and seeking
     * depend on it.
     */
    private boolean prepared;
    /**
     * Set for each track in startCurrent: false for assets and cached files, true when the uri
     * itself is played.
     */
    private boolean streaming;
    /**
     * Kept so onDestroy can unregister a receiver whose load never answered.
     */
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Both hooks write the same volatile field, so whichever runs last wins, and the write is
     * visible to the thread that handles PLAY.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        managedPlaylist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        managedPlaylist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8; below that NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action reaches the return with no effect.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent, true);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless playing, so it does nothing while Preparing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track starts only when previous() or next() returns true; otherwise the player
            // is left as it is.
            if (playlist != null && playlist.previous()) {
                startCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startCurrent();
            }
        }
        // The system will not recreate the service after killing it unless intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than the current one plays from the manager's copy of it,
     * asking the manager to load it first when it has none.
     */
    private void onPlay(Intent intent, boolean mayLoad) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The playlist is switched only when an id is given and it differs from the current one; a
        // PLAY without an id uses the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = managedPlaylist;
            if (loaded != null && playlistId.equals(loaded.id)) {
                playlist = loaded;
            } else {
                // mayLoad is true from onStartCommand and false for the retry after
                // PLAYLIST_LOADED, so a manager that still lacks the playlist gives one error
                // instead of a loop.
                if (mayLoad) {
                    requestPlaylist(intent);
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without TRACK_INDEX, the playlist's current index is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Paused on the same item, the existing player resumes from its position instead of being
        // rebuilt.
        if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // A negative index is clamped to 0, so -1 starts the first track.
        playlist.setCurrentIndex(Math.max(index, 0));
        startCurrent();
    }

    private void requestPlaylist(final Intent play) {
        String managerPrefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Both the manager prefix and the load PendingIntent are needed, or the request fails at
        // once.
        if (managerPrefix == null || load == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The receiver is one-shot: on the first PLAYLIST_LOADED it unregisters itself and retries
        // the original PLAY with mayLoad false.
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                onPlay(play, false);
            }
        };
        // E.g. the prefix "p." listens for "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            // If the PendingIntent was cancelled, the error is broadcast but the receiver stays
            // registered until a matching broadcast or onDestroy.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.toString());
        }
    }

    private void startCurrent() {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // With no current item the service stops and creates no player.
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // Listeners learn the new index before preparation begins.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String asset = currentItem.uri;
                // E.g. folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                // uses the uri alone.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    asset = playlist.folder + "/" + asset;
                }
                AssetFileDescriptor afd = getAssets().openFd(asset);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
                streaming = false;
            } else {
                // Every item that is not an asset, live streams included, checks its generatePath
                // location; that file is played only when caching is enabled and it exists,
                // otherwise the uri itself is played.
                String cached = AudioCacheMap.EMPTY.generatePath(currentItem.uri);
                streaming = !(CacheSettings.isCacheEnabled() && new File(cached).exists());
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
            // Preparing is set, and the title broadcast, before prepareAsync.
            setState(State.Preparing);
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the asset or set the source stops playback and broadcasts the
            // exception's message, or its toString when there is no message.
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Any pending start position is applied before playback starts.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end the playlist's repeat mode decides what follows. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // An AUTOMATIC advance lets the playlist apply its repeat mode; when it does not advance,
        // the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ")");
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // The now-playing broadcast carries "" here because the state is already Stopped.
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist's playerState mirrors every change.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing enters the foreground with a fresh notification, and Stopped leaves it and
        // removes the notification; Preparing and Paused keep whatever foreground status there
        // was.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private Notification buildNotification() {
        // Opens the playlist owner's class when one is named; otherwise it opens the app's launch
        // intent.
        Intent open = playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the same
        // PendingIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    private void broadcastNowPlaying() {
        // Listeners get the current item's title, or "" while stopped.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT",
                        state == State.Stopped ? "" : getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onDestroy() {
        // Unregisters a receiver that is still waiting for PLAYLIST_LOADED.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With autoplay on, a playlist handed over starts at its current track. */
    void setPlaylist(Playlist newPlaylist) {
        // This is a reference comparison, so handing over the same object never restarts playback.
        boolean changed = newPlaylist != playlist;
        playlist = newPlaylist;
        // With autoplay off, the new playlist is only stored and the current player keeps playing
        // its item.
        if (changed && autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            startCurrent();
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    State getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        // False until the player is prepared, whatever the source.
        return prepared && streaming;
    }

    int getDuration() {
        // -1 when the player is not prepared.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // A seek before preparation is ignored, and the position broadcast goes out only when a
        // seek is issued.
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
