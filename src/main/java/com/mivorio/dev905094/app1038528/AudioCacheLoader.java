/*
 * An IntentService that, on its worker thread, loads a cache map from a file in the app's files
 * directory and registers it in AudioCacheService under the file's name. It reports the outcome by
 * local broadcast: an action ending in LOADED, FILE_NOT_FOUND or ERROR, carrying the file name
 * back and echoing the request's MERGE_AND_DELETE flag, false when absent.
 */
package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file, registers it with AudioCacheService under the file's name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev905094.app1038528.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // putCacheMap runs only after read succeeds, so a failed load registers nothing.
            AudioCacheService.putCacheMap(file, AudioCacheMap.read(this, file));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one that would also match, which keeps a
            // missing file apart from other read failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            // RuntimeException covers parse failures outside JSONException, for example an unknown
            // state name rejected by CacheItemStatus.valueOf in fromJson.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", file)
                        .putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
