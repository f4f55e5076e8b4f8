/*
 * An IntentService that runs in the foreground like AudioCacheSaver and records a finished
 * download. It takes the map registered under the file name, or else reads it from disk, or starts
 * an empty map when the file is missing. It then sets the key's path, cached flag and DOWNLOADED
 * status and writes the file. The reply's action ends in SAVED or ERROR and carries all of the
 * request's extras.
 */
package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in a cache file that is not the current one and
 * saves it, answering SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev905094.app1038528.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    // A registered map is changed in place, so holders of that map see the update
                    // as well as the file.
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map holds just this entry, and write
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath sets fileName with the path; setStatus then clears hasError and notifies a
            // registered map's statusListener.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(this, file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
