/*
 * A receiver on LocalBroadcastManager for tests: it records each matching intent in arrival order,
 * lets a test look one up by action, and polls the main looper until one arrives.
 */
package com.mivorio.dev905094.app1038528;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Collects the app's local broadcasts of the given actions, and waits for one. */
final class TestBroadcasts extends BroadcastReceiver {
    /**
     * Kept in arrival order; tests clear it between steps because find() returns the first match.
     */
    final List<Intent> received = new ArrayList<>();

    TestBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it; an intent with
        // no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The process-wide broadcast manager and cache maps outlive a test; each test starts anew. */
    static void resetSingletons() throws Exception {
        // Nulling the private static fields through reflection forces fresh instances on next use;
        // the field names must match those in the library and in AudioCacheService.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMap");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper until the action arrives or five seconds pass. */
    Intent await(String action) throws InterruptedException {
        // Each pass idles the main looper before looking, so broadcasts posted to the main thread
        // are delivered first; null means none arrived in time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
