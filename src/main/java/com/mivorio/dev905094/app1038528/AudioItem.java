/*
 * A Parcelable track record with public mutable fields: uri, title, description, optional album,
 * artist and shoutcast tags, and a Type. Two items count as the same when their type and uri
 * match. An item is remote when its uri is http or https, and only remote items that are not live
 * streams are downloadable. Parceling writes the seven fields in a fixed order that CREATOR reads
 * back in that same order.
 */
package com.mivorio.dev905094.app1038528;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, a live stream, or a
 * podcast feed that expands into its episodes.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The track-type array's words: asset, file, stream, feed. */
        static Type fromName(String name) {
            // Trims and upper-cases in the US locale, so " Feed " gives FEED; an unknown word
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * empty() returns this one shared instance each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, two nulls included, always matches; otherwise both need equal type
        // and a non-null equal uri, so two distinct items without a uri never match.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isDownloadable() {
        // A remote FILE or FEED qualifies; a remote STREAM or any non-http uri does not.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
        // Written last as its enum name; a null type throws here.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is passed as null and set after the three tags, matching its last place in the
            // parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
