/*
 * An IntentService that runs in the foreground with a download-icon notification and, on its
 * worker thread, writes the cache map registered in AudioCacheService under the request's file
 * name to that file. It broadcasts an action ending in SAVED on success, or in ERROR when no map
 * is registered or writing fails; the reply carries the file name in both cases.
 */
package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev905094.app1038528.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate happens before any intent is handled.
        startInForeground(this);
    }

    /** The saver and the updater are started as foreground services: they show the cache channel. */
    static void startInForeground(Service service) {
        // Builds a bare notification on the audio_cache channel whose only content is the system
        // download icon.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // ERROR is the default, so a missing map and a failed write give the same answer.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, file);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // The failure is only logged, and the result stays ERROR.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", file));
    }
}
