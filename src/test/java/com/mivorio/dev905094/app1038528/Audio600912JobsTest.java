/*
 * These tests drive the Audio600912 screen against the real audio and cache services through
 * AppRunner. Every media source reports 1000 ms and prepares at once. Each test acts through view
 * clicks, options menu items or row context-menu entries, then runs the started services before it
 * checks the screen's views, the services' state and the screen's stored preferences. setUp builds
 * a fresh runner and screen for each test, and tearDown stops the local server and clears the
 * proxy settings.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio600912JobsTest {
    private static final String EVENING = "http://media.example.org/audio/evening.mp3";
    private static final String EPISODE = "http://podcast.example.org/ep1.mp3";

    private AppRunner runner;
    private ActivityController<Audio600912> controller;
    private Audio600912 screen;

    @Before
    public void setUp() throws Exception {
        // MediaInfo sets a duration of 1000 ms and no preparation delay, which is why the total
        // time shows 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        runner = new AppRunner();
        // Brings the activity up to resumed. The following runServices then runs whatever the
        // screen started while coming up.
        controller = Robolectric.buildActivity(Audio600912.class).setup();
        screen = controller.get();
        runner.runServices();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Services are run after each click, so the service side has caught up before the next
        // assertion.
        runner.runServices();
    }

    /** Chooses an entry of a row's context menu, as a long press would offer it; runs nothing. */
    private void contextItem(int group, int position) throws Exception {
        // A real menu instance, so the screen fills it just as it would for a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The entries carry the row position as their item id and the action as their
                // group id, and only the first entry of the group is chosen.
                assertEquals(position, item.getItemId());
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private String prefs(String key) {
        // The screen stores its modes under keys such as REPEAT_MODE and PLAYLIST_MODE in this
        // preferences file.
        return screen.getSharedPreferences("com.mivorio.dev905094.app1038528.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper each time,
        // because the lookup finishes on another thread and posts its result back.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that holds title_text counts, so the progress dialog shown meanwhile
            // is passed over.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * Plays row 0, then checks that pause, next, seek, another row and stop each reach the service
     * and are reflected in the controls and the row state.
     */
    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runner.runServices();
        assertTrue(runner.audioService.isPlaying());
        assertEquals("Morning Tone", text(R.id.track_title));
        // 1000 ms formats as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.state)).getText().toString());

        click(R.id.pause);
        assertTrue(runner.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The main looper clock moves 600 ms while the track is paused, and by then the current
        // time is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Noon Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Next moves the current index from 0 to 1.
        assertEquals(1, runner.audioService.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change reaches the service as a seek to 700 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, runner.audioService.getCurrentPosition());

        // Another row tapped while one is paused plays that row, not the paused track.
        click(R.id.pause);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runner.runServices();
        assertEquals("Morning Tone", runner.audioService.getNowPlayingText());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        runner.runServices();
        assertTrue(runner.audioService.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // After stop, the position display is back at 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreStoredShownAndTold() throws Exception {
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with the icon and
        // toast following each step.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());

        // The recreated screen still shuffles: Next leaves list order (each try orders anew).
        boolean shuffled = false;
        // Up to three recreations with five Next taps each. A single shuffled order could match
        // list order by chance, and each try orders anew.
        for (int attempt = 0; attempt < 3 && !shuffled; attempt++) {
            controller.recreate();
            screen = controller.get();
            runner.runServices();
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                    .itemView.performClick();
            runner.runServices();
            for (int i = 1; i < 6 && !shuffled; i++) {
                click(R.id.next);
                // The playlist counts as shuffled once the index after i Next taps is not i.
                shuffled = runner.audioService.getPlaylist().getCurrentIndex() != i;
            }
        }
        assertTrue(shuffled);

        // The menu items write the same preference keys as the buttons and reach the service as
        // well.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {
        // With nothing playing, the shared text names only the app.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The group 4 entry on row 2 shares that row, and its text ends with the track's URL.
        contextItem(4, 2);

        runner.runServices();
        assertEquals("Listening to Evening Song " + EVENING,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.performClick();
        runner.runServices();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Sharing what is playing gives the title without the URL.
        assertEquals("Listening to Noon Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsStreamStatsOrTheTrackAlone() throws Exception {
        // Cancelling the progress dialog cancels the lookup: no info dialog follows.
        runner.statsGate = new CountDownLatch(1);
        // A gate of 1 holds the stats page, so the progress dialog stays up while it is cancelled.
        contextItem(6, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        runner.statsGate.countDown();
        // The gate is opened and the held request given 200 ms; a lookup that was not cancelled
        // would post its dialog by now.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is still the cancelled progress dialog, and the screen has dropped its
        // task.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.infoTask);

        contextItem(6, 3);
        runner.runServices();
        Dialog dialog = awaitInfoDialog();
        assertEquals("Example Radio\n\nArtist - Live Song",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stats text is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(stats, stats.startsWith("Stream online\nListeners: 12 (30 unique)"));
        assertTrue(stats.endsWith("Bitrate: 128 kbit/s"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shown dialog is removed, so the next lookup creates a new one rather than reusing
        // this one.
        screen.removeDialog(2);

        // An asset without tags: its title and description, no stream section.
        contextItem(6, 0);
        // Row 0 is an asset with no tags, so the dialog falls back to the playlist's title and
        // description.
        runner.runServices();
        dialog = awaitInfoDialog();
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone at 440 Hz.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ERRORED denies it and
     * MODE_ALLOWED allows it.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                runner.app.getPackageName(), mode);
    }

    @Test
    public void aSoundIsSetAfterBothPermissions() throws Exception {
        // Mounted storage is needed, otherwise the screen refuses before asking anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextItem(2, 0);
        runner.runServices();
        // Asked to allow writing settings first.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the prompt opens the system settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which lets the set go ahead.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {0});
        // The receiver is registered before the services run, so the broadcast sent while they run
        // is caught.
        TestBroadcasts set = new TestBroadcasts(SetRingtoneService.RINGTONE_SET);
        runner.runServices();
        assertNotNull(set.await(SetRingtoneService.RINGTONE_SET));
        // The group 2 entry sets the notification sound, so that default now has a URI.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsReachTheCacheServiceAndTheRowsShowThem() throws Exception {
        // The group 11 entry on row 2 downloads the track, after which it is cached, on disk and
        // playing.
        contextItem(11, 2);
        runner.runServices();
        assertTrue(runner.cacheService.isCached(EVENING));
        assertTrue(new File(runner.cacheService.getCachePath(EVENING)).exists());
        // The finished download played the track from its cached copy.
        assertEquals("Evening Song", runner.audioService.getNowPlayingText());
        assertTrue(runner.audioService.isPlaying());
        assertFalse(runner.audioService.isStreaming());

        contextItem(12, 4);
        // The flag is held in an array so that the anonymous observer can set it.
        final boolean[] redrawn = {false};
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] = true;
                    }
                });
        // The observer is registered only now, so onChanged comes from the download finishing in
        // these services.
        runner.runServices();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, runner.cacheService.getItem(EPISODE).state);
        assertEquals("Downloaded", rowState(4));
        assertTrue(redrawn[0]);

        runner.cacheService.setProgress(EPISODE, 5);
        contextItem(18, 4);
        runner.runServices();
        // The group 18 entry on row 4 resets a progress of 5 back to 0.
        assertEquals(0, runner.cacheService.getItem(EPISODE).progress);

        contextItem(19, 4);

        runner.runServices();
        // Polls up to 100 times at 10 ms, because the group 19 entry has the cached file deleted
        // away from the test thread.
        for (int i = 0; i < 100 && new File(runner.cacheService.getCachePath(EPISODE)).exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheItemStatus.READY, runner.cacheService.getItem(EPISODE).state);
        // With no file on disk, the row has no state text.
        assertEquals("", rowState(4));

        // A queued download is cancelled through the downloader.
        runner.cacheService.startDownload("http://podcast.example.org/ep2.mp3");
        // The started services are cleared, so the next one taken can only come from the cancel
        // entry.
        shadowOf(runner.app).clearStartedServices();
        contextItem(13, 5);
        // The group 13 entry on row 5 cancels the queued download through FileDownloader.
        assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(runner.app).getNextStartedService().getAction());
    }

    private String rowState(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A fresh holder is bound directly, so the state reflects the adapter as it is now,
        // without a layout pass.
        PlaylistAdapter.RowHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, position);
        return row.state.getText().toString();
    }

    @Test
    public void refusalsAreToldWithoutActing() throws Exception {
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, 0);
        // The permission is granted but storage is not mounted, so the screen refuses with a
        // toast.
        assertEquals("No storage is available for the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(3, 3);
        // Storage is mounted now, but row 3 is a live stream and is refused.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // A denied storage permission sets nothing.
        shadowOf(runner.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 0);
        runner.runServices();
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {-1});
        // A result of -1 is PERMISSION_DENIED, so no service is started.
        assertNull(shadowOf(runner.app).getNextStartedService());

        // Before the playlist has loaded there is nothing to share or step through.
        Audio600912 fresh = Robolectric.buildActivity(Audio600912.class).setup().get();
        // This screen's services are never run, so its playlist never loads.
        fresh.findViewById(R.id.prev).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder menu = new ContextMenuBuilder(fresh);
        fresh.onCreateItemContextMenu(menu, 0);
        // Without a playlist, the menu of any row stays empty.
        assertEquals(0, menu.size());
    }
}
