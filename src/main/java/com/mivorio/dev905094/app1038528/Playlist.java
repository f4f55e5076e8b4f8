/*
 * Holds an ordered track list with a current index and play modes, and steps through it in
 * sequential or shuffled order. PlaylistExpander gathers tracks from parallel string arrays,
 * optionally replacing podcast feed entries with episodes read from their RSS, and build copies
 * them into a new Playlist. PlaylistFile writes a Playlist, its modes, its current index and a
 * save time as JSON into the app's files directory, and reads it back. Both helpers keep a
 * volatile LoadState whose CANCELLED value stops a running expansion or load between steps.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, play order and repeat mode. A playlist is
 * identified by its id: the asset folder it was built from, unless given one.
 */
public class Playlist {
    /**
     * AUTOMATIC is a step at a track's end and honours the repeat mode; MANUAL always moves on.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * The identity isSameAs compares; while null, a playlist matches nothing, not even itself.
     */
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String imageUrl;
    public String link;
    public String folder;
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The constructor stores the given list itself; build passes a fresh copy, and fromJson a list
     * of its own.
     */
    private final List<AudioItem> items;
    /**
     * Permutation of item indexes used in SHUFFLE mode; built lazily by playOrder and rebuilt when
     * its size no longer matches items.
     */
    private List<Integer> shuffledOrder;
    /**
     * -1 means no current track; setCurrentIndex stores either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Debug hook of the callers; a playlist keeps its own invariants. */
    static void checkConsistency() {
    }

    /** True when the track types hold a podcast feed, which only an expansion can fill in. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only positions present in both arrays are checked: with 5 types and 3 files, types 0 to
        // 2 are examined.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index, such as 7 in a 5-track list, is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 guard means "no current track" never matches, even when currentIndex is itself
        // -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Calls equals on each item's uri, so a null argument matches no track.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isEqualTo(Playlist other) {
        return isSameAs(other) && hasSameTracks(other);
    }

    boolean hasSameTracks(Playlist other) {
        // Needs the same length and isSameAs pair by pair at each position; the same tracks in
        // another order count as different.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With items 0..3 and current 2, the order might be [2, 0, 3, 1]; with no current track
        // all indexes are shuffled and nothing is prepended.
        if (currentIndex != -1) {
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means the stored order no longer covers the items, so a new one is
            // drawn.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // SEQUENTIAL builds a fresh [0, 1, ..., n-1] on each call.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end (AUTOMATIC) ONE_TRACK stays on it
     * and OFF stops after the last; a MANUAL step always wraps. False when nothing follows.
     */
    boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only on an automatic step with a current track; a manual next still
        // moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position becomes 0 and play starts at the
        // first track in order.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, an automatic step with repeat OFF returns false and leaves currentIndex on
        // the last track; ALL_TRACKS or a manual step wraps. Sequential, 3 tracks, current 2:
        // position 3, so it goes back to 0.
        if (position >= order.size()) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // From the first track position is -1, and with no current track it is -2; both wrap to
        // the last track in order.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays (file, title, description, type), and in expand turns
     * each podcast feed entry into its episodes.
     */
    public static class PlaylistExpander {
        /**
         * build uses it as the id when none was given, and as the folder.
         */
        public String path;
        public String ownerClassName;
        public String description;
        public String album;
        public String artist;
        public String genre;
        public String imageUrl;
        public String link;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Null when made from a Context; build then falls back to path.
         */
        private final String id;
        private final String title;
        /**
         * Collects tracks across loadTracks and expand calls; build copies it, so later additions
         * don't reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel set on another thread is seen by the loops in add and readFeed,
         * which check it per entry and per XML event.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        PlaylistExpander(Context context) {
            // Takes the app's label as the title, with no id.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Takes the tracks as the arrays list them, feeds unexpanded. */
        PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // Feeds stay single FEED items here; the arrays are read by index up to files.length,
            // so the other three must be at least that long.
            add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId), false);
            return this;
        }

        /** Takes the tracks, each podcast feed replaced by its episodes; a feed that fails adds none. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // This overwrites any earlier state, CANCELLED included.
            state = PlaylistFile.LoadState.RUNNING;
            add(files, titles, descriptions, types, true);
            // Only an uninterrupted run becomes DONE; a cancel during add leaves CANCELLED.
            if (state == PlaylistFile.LoadState.RUNNING) {
                state = PlaylistFile.LoadState.DONE;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types,
                boolean expandFeeds) {
            // Checked before each entry, so a cancel stops before the next one while tracks
            // already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.FEED && expandFeeds) {
                    // A failing feed is logged and skipped, and the loop goes on with the
                    // remaining entries.
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }

        /** RSS: each item's enclosure URL, title and description. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // getInputStream throws IOException on an error status, which add catches.
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Each item start begins a new episode; enclosure, title and description
                        // count only inside one, so the channel's own title is ignored.
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.Type.FILE);
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // A missing url attribute gives null, which keeps the episode out at
                            // the item's end.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText consumes through the end tag, so the loop's next() resumes
                            // after the element.
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())
                            && episode != null) {
                        // Episodes without an enclosure URL are dropped: 3 items, one lacking an
                        // enclosure, add 2 tracks.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        Playlist build() {
            // A copy, so tracks this expander adds later don't change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // With id null and path "news", id and folder both become "news"; with neither set,
            // both stay null.
            playlist.id = id != null ? id : path;
            playlist.folder = path != null ? path : playlist.id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON, with the time it was saved, in a file of the app's files dir.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile so a caller can set CANCELLED while load runs; load checks it after
         * each 8 KB read.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        /**
         * Stays null for a file made with the no-arg constructor until a load succeeds.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist sets ERROR. */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Opened before the try, so a missing file throws straight out, leaving state RUNNING.
            InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
            StringBuilder text = new StringBuilder();
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The check follows each read, so a cancel drops the chunk just read.
                while ((read = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    text.append(new String(buffer, 0, read, "UTF-8"));
                }
            } finally {
                in.close();
            }
            // A cancelled load keeps CANCELLED and leaves playlist and timestamp as they were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                // A missing required key or an unknown enum name ends as ERROR, not an exception;
                // IOExceptions from reading still propagate.
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // The timestamp goes into the playlist's own object, at top level beside id and
                // tracks.
                text = toJson(playlist).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasError() {
            return state == LoadState.ERROR;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // JSONObject.put with a null value removes the key, so unset fields are simply absent,
            // and optString(..., null) reads them back as null.
            JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("album", playlist.album)
                    .put("artist", playlist.artist).put("genre", playlist.genre)
                    .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName);
            json.put("updateMode", playlist.updateMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Only the current index is saved, not the shuffled order; a restored SHUFFLE playlist
            // draws a new order on its first step.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // A null title or description is left out here and comes back as an empty string
                // through optString, while null album and artist come back as null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("type", item.type.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // getJSONArray and getString throw JSONException for a missing key, which load turns
            // into ERROR.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"),
                        AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.album = json.optString("album", null);
            p.artist = json.optString("artist", null);
            p.genre = json.optString("genre", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            // Goes through setCurrentIndex, so a stored index past the track count becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
