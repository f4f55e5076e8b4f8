package com.mivorio.dev905094.app1038528;

/**
 * What a lookup learned of a track: a stream server's statistics and the song title, or a file's
 * embedded title. none() stands for "nothing learned".
 */
public class MediaTrack {
    private static final MediaTrack NONE = new MediaTrack();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    static MediaTrack none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
