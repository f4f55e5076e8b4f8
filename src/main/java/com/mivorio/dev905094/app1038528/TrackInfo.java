package com.mivorio.dev905094.app1038528;

/**
 * A track's tags as a track info callback receives them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
