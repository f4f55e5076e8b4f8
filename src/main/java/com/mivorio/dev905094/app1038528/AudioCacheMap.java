/*
 * Holds the download records of one cache file, keyed by source URI in a concurrent map; each
 * record has a state, an error flag, a cached flag, a path, a file name and a progress. Setters
 * create a record on first use through entry(), while getters fall back to CacheItem.empty() for
 * unknown or null keys, and setStatus notifies statusListener. mergeFrom folds another map in and
 * deletes duplicate downloaded files, reporting each deletion to deleteListener. toJson, fromJson,
 * read and write move the map to and from a UTF-8 JSON file in the app's files directory.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by source URI. Downloads live in one directory under
 * names made from their URI.
 */
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onFileDeleted(String item, String path, boolean deleted);
    }

    /**
     * Has no delete listener; AudioService calls it for generatePath, which reads no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Resolved once, when the class loads, from the external storage root, so every generated path
     * lies in this one directory.
     */
    private static final File DIRECTORY = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev905094.app1038528/files/audio_cache");

    /**
     * ConcurrentHashMap rejects null keys, so entry() with a null source throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheDeleteListener deleteListener;
    CacheStatusCallback statusListener;

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so setting any field for an unknown source adds a new record
     * for it.
     */
    private CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    boolean hasEntry(String from) {
        // The null test comes first because looking up a null key would throw.
        return from != null && items.containsKey(from);
    }

    boolean isCached(String from) {
        return hasEntry(from) && items.get(from).cached;
    }

    CacheItem getItem(String from) {
        // Unknown sources get CacheItem.empty() instead of a stored record, so reading never adds
        // an entry.
        return hasEntry(from) ? items.get(from) : CacheItem.empty();
    }

    String getCachePath(String from) {
        return getItem(from).path;
    }

    CacheItem.CacheItemStatus getStatus(String from) {
        return getItem(from).state;
    }

    /** Marks the download complete or not; either way a former error is cleared. */
    void setFlag(String from, boolean cached) {
        CacheItem item = entry(from);
        item.cached = cached;
        item.hasError = false;
    }

    void setStatus(String from, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(from);
        item.state = status;
        // The error flag follows the status: ERROR sets it and any other status clears it.
        item.hasError = status == CacheItem.CacheItemStatus.ERROR;
        // The listener is called after the record has been updated.
        if (statusListener != null) {
            statusListener.onStatusChanged(from, status);
        }
    }

    void setProgress(String from, int progress) {
        entry(from).progress = progress;
    }

    void setPath(String from, String path) {
        CacheItem item = entry(from);
        item.path = path;
        // fileName is the last path segment, e.g. /a/audio_cache/x_song.mp3 gives x_song.mp3.
        item.fileName = new File(path).getName();
    }

    String getDirectory() {
        return DIRECTORY.getAbsolutePath();
    }

    /** The same URI always gets the same path; the hash keeps equal names from other hosts apart. */
    String generatePath(String from) {
        // URLUtil.guessFileName takes the name from the URL alone, since no content disposition or
        // MIME type is given; a negative hashCode gives eight hex digits, e.g. -1 becomes
        // ffffffff.
        return new File(DIRECTORY, Integer.toHexString(from.hashCode()) + "_"
                + URLUtil.guessFileName(from, null, null)).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries. Where both hold a download of the same source under
     * different paths, this map's copy is kept and the other file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            CacheItem theirs = e.getValue();
            // Their record is stored as is, the same object and not a copy, when this map lacks
            // the key or only theirs is downloaded.
            if (mine == null || (!mine.cached && theirs.cached)) {
                items.put(e.getKey(), theirs);
            } else if (mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(e.getKey(), theirs.path, deleted);
                }
            }
        }
    }

    String toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // fileName is not written; fromJson rebuilds it from path through setPath.
            entries.put(new JSONObject().put("from", e.getKey()).put("state", item.state.name())
                    .put("hasError", item.hasError).put("cached", item.cached)
                    .put("path", item.path).put("progress", item.progress));
        }
        // The result has the form
        // {"entries":[{"from":…,"state":…,"hasError":…,"cached":…,"path":…,"progress":…}]}.
        return new JSONObject().put("entries", entries).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray entries = new JSONObject(text).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject json = entries.getJSONObject(i);
            String from = json.getString("from");
            // setPath creates the record and sets fileName, and the remaining fields are then
            // filled on that same record; a missing key throws JSONException.
            map.setPath(from, json.getString("path"));
            CacheItem item = map.entry(from);
            // An unknown state name throws IllegalArgumentException rather than JSONException.
            item.state = CacheItem.CacheItemStatus.valueOf(json.getString("state"));
            item.hasError = json.getBoolean("hasError");
            item.cached = json.getBoolean("cached");
            item.progress = json.getInt("progress");
        }
        return map;
    }

    /** Reads a cache file of the app's files dir; a missing one throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's files directory; a missing file
        // makes FileInputStream throw FileNotFoundException.
        InputStream in = new FileInputStream(context.getFileStreamPath(file));
        try {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Reads the file in chunks of up to 8192 bytes and decodes each one as UTF-8
                // before the whole text is parsed.
                text.append(new String(buffer, 0, count, "UTF-8"));
            }
            return fromJson(text.toString());
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content with toJson's output and closes the stream even when writing
     * fails.
     */
    void write(Context context, String file) throws IOException, JSONException {
        OutputStream out = new FileOutputStream(context.getFileStreamPath(file));
        try {
            out.write(toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
