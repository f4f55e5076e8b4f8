/*
 * Robolectric tests of AudioService playback and of how Playlist picks the next track. setUp
 * resets shared singletons, gives the three test URIs a 1000 ms duration, clears any loaded
 * playlist, creates the service and records its state, track and error broadcasts. Tests drive the
 * service with start intents through send(), then read state through getters and the last
 * STATE_CHANGED broadcast. playlist() builds the same three-track list, titled A, B and C, for
 * each test.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URIS = {"http://media.example.org/a.mp3",
            "http://media.example.org/b.mp3", "http://media.example.org/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private TestBroadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else is built, so shared state from a previous test cannot reach
        // this one.
        TestBroadcasts.resetSingletons();
        for (String uri : URIS) {
            // Each URI lasts 1000 ms with no preparation delay, so idling 1100 ms later runs a
            // track to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Clears the loaded playlist before the service is created; the no-playlist test depends
        // on this.
        AudioService.onPlaylistLoaded(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        broadcasts = new TestBroadcasts(AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
    }

    /**
     * Three tracks with empty third fields and type "file". ownerClassName is the activity that
     * the playback notification opens.
     */
    static Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        expander.repeatMode = repeatMode;
        expander.ownerClassName = "com.mivorio.dev905094.app1038528.Audio600912";
        return expander.expand(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
    }

    /**
     * A negative index leaves the track extra out. startId is always 1, and the main looper is
     * idled so posted work runs before the checks.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the STATE extra of the last STATE_CHANGED broadcast received, or null if there was
     * none.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playPauseNextAndTrackEndFollowTheIntents() {
        service.setPlaylist(playlist("list", Playlist.RepeatMode.OFF));
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());
        assertEquals("Playing", lastState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification opens the class named by the playlist's ownerClassName.
        assertEquals("com.mivorio.dev905094.app1038528.Audio600912", shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());

        send(AudioService.ACTION_NEXT, -1);
        assertEquals("B", service.getNowPlayingText());
        // 1100 ms passes B's 1000 ms end, so playback moves on to C by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Repeat off: the last track's end stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        // ONE_TRACK: an automatic advance stays on index 1, while a manual one moves to 2.
        Playlist one = playlist("one", Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS: an automatic advance from the last index 2 wraps to 0, and previous from 0
        // wraps back to 2.
        Playlist all = playlist("all", Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist off = playlist("off", Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // OFF at the last index: next returns false and there is no wrap.
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));

        // Starting from index 1 in shuffle, two automatic advances must reach 0 and 2 in some
        // order, and a third finds none left.
        Playlist shuffled = playlist("shuffled", Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(1);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        boolean[] seen = new boolean[3];
        seen[1] = true;
        assertTrue(shuffled.next(Playlist.AdvanceType.AUTOMATIC));
        seen[shuffled.getCurrentIndex()] = true;
        assertTrue(shuffled.next(Playlist.AdvanceType.AUTOMATIC));
        seen[shuffled.getCurrentIndex()] = true;
        assertTrue(seen[0] && seen[2]);
        assertFalse(shuffled.next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistThroughTheManager() throws Exception {
        // The playlist is saved under the file name that the load intent below names.
        new Playlist.PlaylistFile(playlist("saved", Playlist.RepeatMode.OFF))
                .save(app, "Audio600912_playlist.json");
        // The play names a playlist the service does not hold, so the service has to ask the
        // manager to load it through the PendingIntent.
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                        Audio600912_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                        Audio600912_PlaylistManager.createLoadIntent(app,
                                "Audio600912_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio600912_PlaylistManager.class.getName(),
                load.getComponent().getClassName());
        // The manager is run by hand on the captured intent, and the service plays once the
        // playlist arrives.
        Robolectric.buildService(Audio600912_PlaylistManager.class, load).create()
                .startCommand(0, 1);
        assertNotNull(broadcasts.await(AudioService.BROADCAST_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", service.getPlaylist().id);
        // Track index 1 of the loaded list is B.
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayWithoutAPlaylistIsAnError() {
        send(AudioService.ACTION_PLAY, 0);
        // With no playlist, PLAY sends this error and leaves the service stopped.
        assertEquals("No playlist", broadcasts.find(AudioService.BROADCAST_ERROR)
                .getStringExtra("com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
