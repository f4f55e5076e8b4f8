/*
 * Tests the track-info loaders, which run as a TrackInfoTask and hand a MediaTrack to a listener,
 * and SetRingtoneService, which puts an audio item into the media store and makes it the default
 * sound. run() starts a task and polls the main looper until the listener stores a result;
 * setSound() calls the service's intent handler directly and waits for its broadcast. Metadata for
 * files and streams comes from Robolectric's ShadowMediaMetadataRetriever, primed with addMetadata
 * for the exact data source the loader opens.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live-stream test expects these comma fields to give 12 current listeners, status 1, peak
     * 40, max 100, 30 unique, bitrate 128 and the song title.
     */
    static final String STATS = "<html><body>12,1,40,100,30,128,Artist - Live Song</body></html>";
    static final String FOLDER = "Audio600912/playlist_1038528_905094_600912";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;
    /**
     * Set by the listener; it stays null while the task is still running.
     */
    private MediaTrack result;

    /** radio.example.org and media.example.org are served by a proxy on this machine. */
    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * The casts pick the execute overload for the parameter type: a URL string or an asset file
     * descriptor.
     */
    private MediaTrack run(TrackInfoTask<?> task, Object param) throws InterruptedException {
        result = null;
        if (param instanceof String) {
            ((TrackInfoTask<String>) task).execute((String) param);
        } else {
            ((TrackInfoTask<AssetFileDescriptor>) task).execute((AssetFileDescriptor) param);
        }
        // Sleeps, then idles the main looper so a result posted there is delivered; after about
        // five seconds it gives up and returns null.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private final UrlTrackInfoLoader.Listener listener = info -> result = info;

    @Test
    public void liveStreamStatsComeFromTheServersStatsPage() throws Exception {
        MediaTrack track = run(new UrlTrackInfoLoader(listener), "http://radio.example.org:8000/stream");
        assertEquals(1, track.status);
        assertEquals(12, track.currentListeners);
        assertEquals(30, track.uniqueListeners);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Live Song", track.getSongTitle());

        // An unknown host and a closed local port both yield the shared none() instance, which is
        // checked by identity.
        assertSame(MediaTrack.none(), run(new UrlTrackInfoLoader(listener), "http://bad.example.org/stream"));
        assertSame(MediaTrack.none(), run(new UrlTrackInfoLoader(listener), "http://127.0.0.1:1/stream"));
    }

    @Test
    public void filesGiveTheirEmbeddedMetadata() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track_1.wav");
        // The shadow looks metadata up by data source, so this one is built from the same
        // descriptor, offset and length that the loader opens.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        // Artist and title are joined as "Artist - Title".
        assertEquals("Tones - Morning", run(new AssetTrackInfoLoader(listener), afd).getSongTitle());

        String remote = "http://media.example.org/audio/evening.mp3";
        // Stream sources are matched by URL together with an empty header map.
        DataSource stream = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        // Bitrate metadata is in bits per second: 192000 is reported as 192.
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        MediaTrack track = run(new StreamTrackInfoLoader(listener), remote);
        assertEquals("Evening", track.getSongTitle());
        assertEquals(192, track.bitrate);

        // A stream with no metadata registered yields none().
        assertSame(MediaTrack.none(), run(new StreamTrackInfoLoader(listener), "http://media.example.org/untagged.mp3"));
    }

    private Intent ringtone(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    private Intent setSound(Intent request, String answer) throws Exception {
        TestBroadcasts broadcasts = new TestBroadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread before the broadcast is awaited.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        return broadcasts.await(answer);
    }

    private byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private String column(Uri uri, String name) {
        // Reads the single requested column of the first row; the uri must resolve to a row.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {name}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void eachSoundTypeIsCopiedRegisteredAndMadeDefault() throws Exception {
        AudioItem asset = new AudioItem("track_1.wav", "Morning Tone", "", AudioItem.Type.ASSET);
        // Each sound type is paired by index with its public directory.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertNotNull(setSound(ringtone(asset, types[i]), SetRingtoneService.RINGTONE_SET));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The stored copy must have the asset's full byte length and sit in that type's
            // directory.
            assertEquals(4044, bytes(uri).length);
            assertEquals(folders[i], column(uri, MediaStore.MediaColumns.RELATIVE_PATH));
        }

        // A FILE item given as a URL is fetched: the test expects the 4-byte body, with the URL's
        // last path segment as its display name.
        AudioItem remote = new AudioItem("http://media.example.org/audio/evening.mp3", "Evening", "", AudioItem.Type.FILE);
        assertNotNull(setSound(ringtone(remote, RingtoneManager.TYPE_ALARM), SetRingtoneService.RINGTONE_SET));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals(4, bytes(alarm).length);
        assertEquals("evening.mp3", column(alarm, MediaStore.MediaColumns.DISPLAY_NAME));

        // A missing asset is reported on ERROR, with the file name in its message.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET);
        Intent error = setSound(ringtone(missing, RingtoneManager.TYPE_RINGTONE), SetRingtoneService.ERROR);
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
    }
}
