package com.mivorio.dev905094.app1038528;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a SHOUTCAST server's statistics for a live stream URL from the server's 7.html page:
 * current listeners, status, peak, max, unique listeners, bitrate and song title, comma-separated.
 * An unreachable server or a page of another form gives MediaTrack.none().
 */
class UrlTrackInfoLoader extends TrackInfoTask<String> {
    interface Listener {
        void onTrackInfoLoaded(MediaTrack info);
    }

    UrlTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaTrack doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTCAST answers the statistics page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                return parse(page);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return MediaTrack.none();
        }
    }

    private static MediaTrack parse(String page) {
        String body = page.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return MediaTrack.none();
        }
        MediaTrack track = new MediaTrack();
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.status = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.uniqueListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        track.setSongTitle(fields[6].trim());
        return track;
    }
}
