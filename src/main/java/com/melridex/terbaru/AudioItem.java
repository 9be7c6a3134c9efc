/*
 * Describes one playlist track and where its url points, and travels between components as a
 * Parcelable. Source decides how a track is handled: ASSET urls are read from assets, STREAM and
 * REMOTE urls are web addresses, and only REMOTE is downloadable. Two items count as the same
 * track by source and url alone; title, description and the tag fields play no part.
 */
package com.melridex.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name relative to the playlist folder in assets for
 * an asset track, and a web address for a stream or a remote file. Artist, album and year stay
 * null until something reads them from the track.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from.
     */
    public enum Source {
        /** A file under the playlist folder in assets. */
        ASSET,
        /** A live stream: it has no file to download. */
        STREAM,
        /** An audio file on the web that can be downloaded. */
        REMOTE;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * A placeholder with empty texts and no url; it matches no real track.
     */
    public static AudioItem empty() {
        // Its ASSET source makes hasUrl, isRemote and isDownloadable all false.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAssetTrack() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * Whether the url is a web address (a stream or a remote file).
     */
    public boolean isRemote() {
        // STREAM counts as remote but not as downloadable, so the two tests differ only for
        // streams.
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /**
     * Whether the track has a url that is a web address.
     */
    public boolean hasUrl() {
        // Asset urls never count, even when non-empty, since they are names relative to the
        // playlist folder.
        return isRemote() && url != null && url.length() > 0;
    }

    /**
     * The same track: same source and same url.
     */
    public boolean matches(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Example: a STREAM and a REMOTE item with the same url do not match, while two items with
        // the same source and null urls do.
        return source == other.source && (url == null ? other.url == null : url.equals(other.url));
    }

    /**
     * Null-safe matches: false when either item is null.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // A null first item gives false here; a null second item reaches matches, which also gives
        // false.
        return first != null && first.matches(second);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // The source travels by name and may be null; an unknown name throws
        // IllegalArgumentException from valueOf.
        source = sourceName == null ? null : Source.valueOf(sourceName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written by name rather than by ordinal, so reordering the Source constants does not
        // change what a parcel decodes to.
        dest.writeString(source == null ? null : source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
