/*
 * Robolectric tests of the screen the app's launch intent opens, Audio600912. They check its first
 * state, how its list is rebuilt on recreation and how its playlist is saved on stop and later
 * reloaded. setUp creates a fresh AppRunner and drives the activity through setup, and tearDown
 * stops that runner. Each step that may start service work is followed by runner.runServices()
 * before the checks.
 */
package com.mivorio.dev905094.app1038528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio600912Test {
    /**
     * Created anew for each test in setUp and stopped in tearDown, so no runner state carries over
     * between tests.
     */
    private AppRunner runner;
    /**
     * Reassigned in the save test, so helpers that read it always see the most recent screen.
     */
    private ActivityController<Audio600912> controller;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        Intent launch = runner.app.getPackageManager().getLaunchIntentForPackage(runner.app.getPackageName());
        // Guards the premise of every test: the launch intent must resolve to Audio600912, or the
        // screen built below would not be the one under test.
        assertEquals(Audio600912.class.getName(), launch.getComponent().getClassName());
        // Robolectric's setup() takes the activity through create, start, resume and visible, so
        // its views exist before any check.
        controller = Robolectric.buildActivity(Audio600912.class, launch).setup();
        runner.runServices();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Reads the view from whatever controller currently holds; the cast throws if the id is not a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleIdleControlsARowPerTrackAndTheAd() {
        Audio600912 screen = controller.get();
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Four tracks and the feed's two episodes.
        assertEquals(6, list.getAdapter().getItemCount());
        // Indices 0 to 3 are the tracks, so index 4 is the first feed entry.
        assertEquals("Episode 1", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
        LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals("Advertisement", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void theListDropsItsAdapterOnDetachAndTheScreenSetsItAgain() throws Exception {
        RecyclerView before = (RecyclerView) controller.get().findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = before.getAdapter();
        // The old RecyclerView is still held in before, which lets the check below see what
        // detaching did to it.
        controller.recreate();
        runner.runServices();
        assertNull(before.getAdapter());
        RecyclerView after = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The new screen must build its own adapter instead of reusing the old instance.
        assertNotSame(adapter, after.getAdapter());
        assertEquals(6, after.getAdapter().getItemCount());
        assertTrue(after instanceof DetachingRecyclerView);
    }

    @Test
    public void savesOnStopReloadsTheSavedCopyAndRefreshExpandsAgain() throws Exception {
        // Pause comes before stop, as in a real lifecycle; the stop is what leads to the playlist
        // file being written.
        controller.pause().stop();
        runner.runServices();
        assertTrue(runner.app.getFileStreamPath("Audio600912_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio600912_PlaylistManager.readStatus(runner.app));

        // Action names are built from the manager's prefix plus "broadcast.", so they follow any
        // change to that prefix.
        String prefix = Audio600912_PlaylistManager.getPrefix() + "broadcast.";
        // The recorder is created before the new activity is built, because the broadcasts to
        // catch are sent during its setup.
        TestBroadcasts results = new TestBroadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        controller = Robolectric.buildActivity(Audio600912.class).setup();
        runner.runServices();
        assertNotNull(results.find(prefix + "PLAYLIST_LOADED"));
        // A saved copy exists, so it is loaded as is and not expanded again.
        assertNull(results.find(prefix + "PLAYLIST_EXPANDED"));
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        // The loaded copy was taken up by the player service.
        assertEquals("Audio600912/playlist_1038528_905094_600912", runner.audioService.getPlaylist().id);

        // clickMenuItem returns true only if the activity handled the refresh item.
        assertTrue(org.robolectric.Shadows.shadowOf(controller.get()).clickMenuItem(R.id.refresh));
        runner.runServices();
        assertNotNull(results.find(prefix + "PLAYLIST_EXPANDED"));
        // Expanding again keeps the same six entries in the list.
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
