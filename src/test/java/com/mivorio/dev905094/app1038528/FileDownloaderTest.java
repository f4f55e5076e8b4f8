/*
 * Drives the FileDownloader service under Robolectric against the local server that AppRunner
 * provides, and checks the local broadcasts it sends for a plain download, a refused MIME type,
 * missing extras, a kept existing file and cancellation. Each scenario builds an intent with
 * request(), starts a fresh service instance with start(), then polls for the result with await()
 * and inspects other broadcasts with find(). The TestBroadcasts receiver is registered in setUp
 * before any service starts, and its received list is cleared between scenarios inside a test so
 * find() cannot return an intent left from an earlier step.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The tests compare the saved file with these bytes, so the server must serve exactly them;
     * the length, 4, is also the expected progress and total byte count.
     */
    private static final byte[] BODY = {1, 2, 3, 4};

    /**
     * Local server harness; base() is the root URL that request paths are appended to, and its
     * fields record what the server saw.
     */
    private AppRunner runner;
    private String base;
    private TestBroadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        base = runner.base();
        // A fresh temporary directory per test keeps a file such as a.mp3 from carrying over into
        // another test.
        dir = Files.createTempDirectory("downloads").toFile();
        // Registered before any service starts so that the earliest broadcast, DOWNLOADING, is
        // already captured.
        broadcasts = new TestBroadcasts(FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Passing a directory rather than a file as the target leaves the service to choose the file
     * name, as the first test expects.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        return intent;
    }

    private FileDownloader start(Intent intent) {
        // Runs onCreate and then onStartCommand with start id 1; the download goes on after this
        // returns, which is why results are awaited rather than read at once.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    private Intent await(String action) throws InterruptedException {
        return broadcasts.await(action);
    }

    private Intent find(String action) {
        return broadcasts.find(action);
    }

    @Test
    public void downloadsIntoDirectoryUnderGuessedNameWithProgress() throws Exception {
        // The target is the directory, so the saved name must come from the URL path: /a.mp3
        // becomes dir/a.mp3.
        Intent intent = request("/a.mp3", dir);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // An extra the service does not know must come back unchanged on the DOWNLOADED broadcast.
        intent.putExtra("caller.extra", "kept");
        start(intent);

        Intent done = await(FileDownloader.BROADCAST_DOWNLOADED);
        assertNotNull(done);
        File file = new File(dir, "a.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", done.getStringExtra("caller.extra"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The Accept header given in the request must reach the server unchanged.
        assertEquals("audio/*", runner.lastAccept);
        assertNotNull(find(FileDownloader.BROADCAST_DOWNLOADING));
        Intent progress = find(FileDownloader.BROADCAST_PROGRESS);
        // The first PROGRESS found already reports all 4 of 4 bytes.
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void refusedMimeTypeMissingExtrasAndKeptFileAreHandled() throws Exception {
        File page = new File(dir, "page.html");
        Intent refused = request("/page.html", page);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        // text/html is listed as unacceptable, so the service must refuse the page by its type and
        // leave no file at the target path.
        refused.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, types);
        start(refused);
        Intent error = await(FileDownloader.BROADCAST_ERROR);
        assertNotNull(error);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertNull(find(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(page.exists());

        // Cleared so that the next await cannot return the ERROR from the refused download.
        broadcasts.received.clear();
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        missing.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/a.mp3");
        start(missing);
        error = await(FileDownloader.BROADCAST_ERROR);
        assertEquals("Invalid parameters", error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        broadcasts.received.clear();
        File kept = new File(dir, "kept.mp3");
        // Two bytes that differ from BODY, so an overwrite would show in the file's contents.
        Files.write(kept.toPath(), new byte[] {1, 2});
        Intent keep = request("/a.mp3", kept);
        // With overwrite off, the service still reports DOWNLOADED but sends no DOWNLOADING and
        // leaves the old bytes in place.
        keep.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(keep);
        assertNotNull(await(FileDownloader.BROADCAST_DOWNLOADED));
        assertNull(find(FileDownloader.BROADCAST_DOWNLOADING));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotForAnOlderTimestamp() throws Exception {
        File target = new File(dir, "slow.mp3");
        Intent intent = request("/slow.mp3", target);
        // The download is stamped 2000; each cancel carries its own timestamp, which is compared
        // with this one.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
        FileDownloader service = start(intent);
        // The test relies on the server pausing after its first chunk until releaseRest is counted
        // down, so the download is still running when the cancels arrive.
        assertTrue(runner.firstChunkSent.await(10, TimeUnit.SECONDS));
        assertNotNull(await(FileDownloader.BROADCAST_PROGRESS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        // Timestamp 1000 is older than the download's 2000, so this cancel must be ignored; it
        // goes to the same instance so that it can reach the running download.
        service.onStartCommand(cancel, 0, 2);
        // Idling the main looper delivers any pending broadcast before find() looks for CANCELLED.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(FileDownloader.BROADCAST_CANCELLED));

        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 3000L);
        // Timestamp 3000 is newer than 2000, so this cancel applies.
        service.onStartCommand(cancel, 0, 3);
        // The rest of the body is released only after the cancel is sent, so the download cannot
        // have completed before it.
        runner.releaseRest.countDown();
        assertNotNull(await(FileDownloader.BROADCAST_CANCELLED));
        // The short wait and the looper idle give a late ERROR or DOWNLOADED broadcast time to
        // arrive, so the null checks below mean something; the partial file must be removed as
        // well.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(FileDownloader.BROADCAST_ERROR));
        assertNull(find(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());

        // A cancel with no extras at all matches any download and is reported.
        broadcasts.received.clear();
        start(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(),
                FileDownloader.class));
        assertNotNull(await(FileDownloader.BROADCAST_CANCELLED));
    }
}
