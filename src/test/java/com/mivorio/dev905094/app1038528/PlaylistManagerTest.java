/*
 * Exercises the playlist manager services through their LOAD, EXPAND, SAVE and CANCEL actions and
 * watches the results as local broadcasts whose names begin with each manager's own prefix. Each
 * manager class holds its current playlist, set and read through static setCurrentPlaylist and
 * getCurrentPlaylist, so a test sets it before EXPAND or SAVE and clears it before a LOAD it wants
 * to observe. Expansion appends the feed's episodes to a playlist built from the app's assets, and
 * assertThePlayerHasTheExpandedCopy checks that AudioService then reaches the added last episode.
 * Outcomes are read from the broadcasts' STATUS extra and from readStatus.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * RSS document with two episodes; the expansion test expects them as items 4 and 5 of six,
     * with titles taken from title and URIs from the enclosure url attribute.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Example</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://podcast.example.org/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://podcast.example.org/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * Extras use this prefix for every manager, including the three other managers in the last
     * test.
     */
    private static final String EXTRA = "com.mivorio.dev905094.app1038528.PlaylistManager.extra.";
    /**
     * Action and broadcast names are this prefix followed by "action." or "broadcast." and the
     * name.
     */
    private static final String PREFIX = Audio600912_PlaylistManager.getPrefix();
    /**
     * Stored in the app's files directory, where writeNoPlaylist can overwrite it.
     */
    private static final String FILE = "Audio600912_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;
    private TestBroadcasts broadcasts;

    /** The feed's host is served by a proxy on this machine. */
    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        broadcasts = new TestBroadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Copies the caller's extras into an intent for the action and runs onCreate and
     * onStartCommand with start id 1; the returned instance lets a test send further commands to
     * the same service.
     */
    private Audio600912_PlaylistManager run(String action, Intent extras) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app,
                Audio600912_PlaylistManager.class).putExtras(extras);
        return Robolectric.buildService(Audio600912_PlaylistManager.class, intent).create()
                .startCommand(0, 1).get();
    }

    /**
     * 86400000 ms is one day, so a file saved moments earlier is fresh; the stale test passes 5 ms
     * and lets the file age 20 ms.
     */
    private Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Resource ids of the track arrays that EXPAND reads.
     */
    private static Intent expand() {
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600912_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600912_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600912_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600912_track_types);
    }

    /** A PLAY naming the playlist reaches its last episode: the player has the expanded copy. */
    private static void assertThePlayerHasTheExpandedCopy(String manager) {
        // A fresh player is given the playlist's id; index 5 is the sixth item, which exists only
        // in the expanded list and must be the feed's second episode.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio600912/playlist_1038528_905094_600912")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 5), 0, 1);
        assertEquals(manager, "Episode 2", player.getNowPlayingText());
    }

    /** Writes a file that is not a playlist. */
    private static void writeNoPlaylist(Application app, String file) throws Exception {
        // A lone opening brace is not valid JSON, so a later LOAD of this file must end in
        // ERROR_LOADING rather than NOT_FOUND.
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), file).toPath(), "{".getBytes());
    }

    /**
     * Builds the unexpanded playlist from the asset folder path; the expanded copy keeps this path
     * as its folder and id.
     */
    static Playlist screenPlaylist(Application app) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio600912/playlist_1038528_905094_600912";
        return expander.build();
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        // No file exists yet, so the first LOAD reports NOT_FOUND in the status extra.
        run("LOAD", load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        // EXPAND works on the manager's current playlist, so that playlist must be set first.
        Audio600912_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        run("EXPAND", expand()
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertNotNull(broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = Audio600912_PlaylistManager.getCurrentPlaylist();
        // The two feed episodes bring the list to six: item 4 is the first episode's enclosure and
        // item 5 is Episode 2.
        assertEquals(6, expanded.size());
        assertEquals("Episode 2", expanded.getItem(5).title);
        assertEquals("http://podcast.example.org/ep1.mp3", expanded.getItem(4).uri);
        assertEquals("Audio600912/playlist_1038528_905094_600912", expanded.folder);
        assertThePlayerHasTheExpandedCopy("Audio600912");
        assertNotNull(broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio600912_PlaylistManager.readStatus(app));

        // Clearing the in-memory copy means the next LOAD must read the file; the one-day max age
        // makes the status FRESH.
        Audio600912_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", load(86400000L));
        assertNotNull(broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Audio600912_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio600912_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleFileEmptyNameAndCancelAreReported() throws Exception {
        // Saved directly through PlaylistFile; sleeping 20 ms makes the file older than the 5 ms
        // max age given to LOAD, which gives STALE.
        new Playlist.PlaylistFile(screenPlaylist(app)).save(app, FILE);
        Thread.sleep(20);
        run("LOAD", load(5));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // The same file name now holds invalid JSON, so this LOAD reports ERROR_LOADING.
        writeNoPlaylist(app, FILE);
        run("LOAD", load(0));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        // After a failed load the manager must no longer report itself as loading or expanding.
        assertFalse(Audio600912_PlaylistManager.isLoadingOrExpanding(app));

        // An empty file name is reported on the ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // still with the ERROR_LOADING status.
        run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(),
                broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // CANCEL runs first on a fresh instance, then LOAD is sent to that same instance with
        // start id 2, so the load is reported as CANCELLED_LOADING.
        Audio600912_PlaylistManager manager = run("CANCEL", new Intent());
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD").putExtras(load(0)), 0, 2);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
                broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOtherManagersSaveAndLoadUnderTheirOwnPrefixes() throws Exception {
        // Three further manager classes, each expected to behave like the first under its own
        // prefix and its own current playlist.
        Class<?>[] managers = {Audio598289_PlaylistManager.class, Audio600910_PlaylistManager.class,
                Audio600914_PlaylistManager.class};
        String[] prefixes = {"Audio598289", "Audio600910", "Audio600914"};
        Audio598289_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        Audio600910_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        Audio600914_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        // For each manager: SAVE to a file named after its prefix, LOAD it back, EXPAND, check the
        // player, then spoil the file and expect ERROR_LOADING; a new receiver each pass listens
        // only for that prefix.
        for (int i = 0; i < managers.length; i++) {
            String prefix = "com.mivorio.dev905094.app1038528." + prefixes[i] + ".PlaylistManager.";
            TestBroadcasts results = new TestBroadcasts(prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_NOT_LOADED");
            start(managers[i], new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", prefixes[i]));
            assertNotNull(prefixes[i], results.await(prefix + "broadcast.PLAYLIST_SAVED"));
            start(managers[i], new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", prefixes[i]));
            assertNotNull(prefixes[i], results.await(prefix + "broadcast.PLAYLIST_LOADED"));
            start(managers[i], new Intent(prefix + "action.EXPAND").putExtras(expand()));
            assertNotNull(prefixes[i], results.await(prefix + "broadcast.PLAYLIST_EXPANDED"));
            assertThePlayerHasTheExpandedCopy(prefixes[i]);
            writeNoPlaylist(app, prefixes[i]);
            start(managers[i], new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", prefixes[i]));
            assertEquals(prefixes[i], PlaylistStatus.ERROR_LOADING.name(),
                    results.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
        // The last manager's current playlist keeps the asset folder path as its id after
        // expanding.
        assertEquals("Audio600912/playlist_1038528_905094_600912",
                Audio600914_PlaylistManager.getCurrentPlaylist().id);
    }

    @SuppressWarnings("unchecked")
    private static void start(Class<?> manager, Intent intent) {
        ServiceController<? extends Service> controller =
                Robolectric.buildService((Class<? extends Service>) manager, intent);
        controller.create().startCommand(0, 1);
    }
}
