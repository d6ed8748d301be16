package com.ixlerel.dev519330.app772018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name inside the playlist's asset folder for ASSET
 * tracks, and an http(s) URL for URL and LIVE_STREAM tracks.
 */
public class AudioItem implements Parcelable {

    /** The names are the values of the track_types resource arrays. */
    public enum Type {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The shared item with no uri, title or type. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is an http or https link. */
    public boolean hasWebLink() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a URL track: a whole file on a web server that can be copied into the cache. */
    public boolean isDownloadable() {
        return type == Type.URL && hasWebLink();
    }

    /** The last path segment of a uri, without any query, e.g. "b.mp3" for "http://h/a/b.mp3?x=1". */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        final int query = uri.indexOf('?');
        final String path = query >= 0 ? uri.substring(0, query) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** True when both items are there and stand for the same track: same type and uri. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type && EqualityUtils.equal(a.uri, b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return type == other.type && EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
    }

    @Override
    public String toString() {
        return title != null ? title : getFileName(uri);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            final String type = in.readString();
            return new AudioItem(uri, title, description, artist, album, year, type != null ? Type.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }
}
