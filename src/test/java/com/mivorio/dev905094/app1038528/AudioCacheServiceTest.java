/*
 * Robolectric tests of AudioCacheService. They cover queueing and downloading a file into the
 * cache, playing the cached copy, writing the cache map to its file, and deleting entries. They
 * also cover merging a shared cache file, saving while entries change, and reporting errors and
 * cancellation. setUp gives every media source a short duration, takes the cache service from a
 * fresh AppRunner and records the cache broadcasts. statuses() turns the recorded STATUS_CHANGE
 * broadcasts into an ordered list of status names.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name used in these tests.
     */
    private static final String P = "com.mivorio.dev905094.app1038528.";
    /**
     * Bytes a downloaded file is expected to hold.
     */
    private static final byte[] BODY = {1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;
    private String base;
    private AudioCacheService service;
    private TestBroadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Every data source gets a 1000 ms duration and no preparation delay, so the player can
        // start on any cached or streamed file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        runner = new AppRunner();
        // Root that file names such as /a.mp3 are appended to in order to form source URIs.
        base = runner.base();
        service = runner.cacheService;
        broadcasts = new TestBroadcasts(P + "AudioCache.broadcast.STATUS_CHANGE",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Idles the main looper first so queued broadcasts are delivered, then scans
     * broadcasts.received from the start. After a queue and a start, for example, it yields
     * [QUEUED, DOWNLOADING].
     */
    private List<String> statuses() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadCachesPlaysSavesAndDeletes() throws Exception {
        // The cache file name is set before any download, so the save at the end writes to this
        // name.
        service.setCurrentFile("Audio600912_cache.dat");
        runner.runServices();
        String from = base + "/a.mp3";
        // A one-track playlist whose only URI is the download source, so the PLAY for index 0
        // below refers to the file being cached.
        runner.audioService.setPlaylist(new Playlist.PlaylistExpander("list", "List").expand(
                new String[] {from}, new String[] {"A"}, new String[] {""}, new String[] {"file"}).build());
        PendingIntent play = PendingIntent.getService(app, 7,
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                        .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), PendingIntent.FLAG_IMMUTABLE);
        // The third argument is the PLAY intent to send once the download finishes.
        assertTrue(service.download(from, false, true, play));
        // Before services run, the item has only been queued, so exactly one status has been sent.
        assertEquals("[QUEUED]", statuses().toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runner.runServices();

        Intent downloaded = broadcasts.await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(from).state);
        // contains is used rather than an exact list, because more statuses follow DOWNLOADING.
        assertTrue(statuses().contains("DOWNLOADING"));
        assertTrue(service.isCached(from));
        // The PLAY sent after the download plays the cached copy.
        assertTrue(runner.audioService.isPlaying());
        assertFalse(runner.audioService.isStreaming());
        // The last download ended, so the cache was saved to its file.
        assertNotNull(broadcasts.find(P + "AudioCache.broadcast.SAVED"));
        // Reads the file back independently of the service to confirm the entry really reached
        // disk.
        assertTrue(AudioCacheMap.read(app, "Audio600912_cache.dat").isCached(from));

        // Same URI again, with no play intent, to take the already-cached path.
        assertTrue(service.download(from, false, false, null));
        assertEquals(path, broadcasts.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra(P + "extra.TO_PATH"));
        // Nothing is downloaded, so the service does not go back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCached(from));
        assertNotNull(broadcasts.await(P + "AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        // Deleting keeps the entry and resets it to READY instead of dropping it.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(from).state);
    }

    @Test
    public void prefetchMergesTheSharedCacheOnceAndDeletesIt() throws Exception {
        // Builds a shared cache file holding one flagged entry, which prefetch is expected to
        // merge.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("http://media.example.org/x.mp3", "/sdcard/x.mp3");
        shared.setFlag("http://media.example.org/x.mp3", true);
        shared.write(app, "audio_cache.dat");
        service.setCurrentFile("Audio600912_cache.dat");
        runner.runServices();

        service.prefetch("audio_cache.dat");
        runner.runServices();
        assertTrue(service.isCached("http://media.example.org/x.mp3"));
        assertNotNull(broadcasts.find(P + "AudioCache.broadcast.LOADED"));
        // The shared file may be removed after LOADED arrives, so this polls up to 100 times at 10
        // ms, about one second.
        for (int i = 0; i < 100 && app.getFileStreamPath("audio_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        // With the shared file gone, a second prefetch starts no service at all.
        service.prefetch("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void entriesFromBeforeTheFirstFileAndChangesDuringASaveAreKept() throws Exception {
        String early = "http://media.example.org/early.mp3";
        String late = "http://media.example.org/late.mp3";
        // The saved map is written under the current file name before the service is pointed at
        // it, while early was already set in memory beforehand.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("http://media.example.org/x.mp3", "/sdcard/x.mp3");
        saved.setFlag("http://media.example.org/x.mp3", true);
        saved.write(app, "Audio600912_cache.dat");
        service.setItemStatus(early, CacheItem.CacheItemStatus.QUEUED);
        service.setCurrentFile("Audio600912_cache.dat");
        runner.runServices();
        assertTrue(service.isCached("http://media.example.org/x.mp3"));
        // Loading the file must merge with entries made earlier rather than replace them.
        assertTrue(service.hasEntry(early));

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The short sleep lets the save begin before late is added, which is the ordering this
        // test needs.
        Thread.sleep(5);
        service.setItemStatus(late, CacheItem.CacheItemStatus.QUEUED);
        runner.runServices();
        assertNotNull(broadcasts.find(P + "AudioCache.broadcast.SAVED"));
        // The change came after the save started, so it still counts as unsaved.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent save = shadowOf(app).getNextStartedService();
        assertNotNull(save);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void failedCancelledAndMissingAreReported() throws Exception {
        // A load of a file that does not exist must be reported by an ERROR broadcast.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "missing.dat"), 0, 1);
        runner.runServices();
        assertEquals("", broadcasts.await(P + "AudioCache.broadcast.ERROR")
                .getStringExtra(P + "extra.FILE"));

        // A source that cannot be fetched leaves the item in ERROR with hasError set.
        String missing = base + "/missing.mp3";
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", missing), 0, 2);
        runner.runServices();
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(missing).state);
        assertTrue(service.getItem(missing).hasError);

        String slow = base + "/slow.mp3";
        // The download intent is taken from the started services and run on a separate thread, so
        // the test can act while the download is in progress.
        service.startDownload(slow);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download)
                .create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits up to 10 seconds for the runner's signal that the first chunk went out.
        assertTrue(runner.firstChunkSent.await(10, TimeUnit.SECONDS));
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int progress = 0;
        // Polls up to 500 times at 10 ms, idling the main looper each time, until the download
        // notification shows a nonzero progress value.
        for (int i = 0; i < 500 && progress == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification);
            progress = shown == null ? 0 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
        }
        assertEquals(1000, progress);
        // The cancel arrives as a new started-service intent, which is handed to the running
        // downloader with startId 2 while its worker is still blocked.
        service.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the rest of the transfer so the worker can end, and waits up to 10 seconds for
        // it.
        runner.releaseRest.countDown();
        worker.join(10000);
        runner.runServices();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(slow).state);
        // Cancelling also removes the partly written cache file.
        assertFalse(new File(service.getCachePath(slow)).exists());
    }
}
