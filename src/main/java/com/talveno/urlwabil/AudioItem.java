/*
 * Parcelable description of one playlist entry, with its kind given by Type. Equality and hash use
 * all seven fields, so two items match only when uri, texts, tags and type all agree; AudioService
 * relies on this when deciding whether a paused track may resume. normalizeUri and isHttp work on
 * raw uri strings without parsing them.
 */
package com.talveno.urlwabil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset, a downloadable url, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        /**
         * Only STREAM counts as live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "url", "stream" or "podcast" in any case; anything else is URL. */
        static Type fromName(String name) {
            // Matching ignores case, so "Podcast" gives PODCAST; a null or unknown name never
            // matches and falls through to URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URL;
        }
    }

    /**
     * empty() hands out this single shared instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return !isAsset() && isHttp(uri);
    }

    public boolean hasShareableUrl() {
        // Unlike isDownloadable, the type is not checked here.
        return isHttp(uri);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims, lower-cases the scheme and host, and drops a trailing '/'. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        int start = result.indexOf("://");
        // A uri with no "://", or with it at the very start, is only trimmed and stripped of a
        // trailing slash.
        if (start > 0) {
            int end = start + 3;
            while (end < result.length() && "/?#".indexOf(result.charAt(end)) < 0) {
                end++;
            }
            result = result.substring(0, end).toLowerCase(Locale.ROOT) + result.substring(end);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and an item do not.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isHttp(String uri) {
        // regionMatches with ignoreCase compares the scheme prefix without case, and a uri shorter
        // than the prefix simply fails.
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written as its name, so it must not be null; createFromParcel turns the name
        // back with valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the exact order writeToParcel used.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // artist, album and year are not constructor arguments, so they are set after
            // construction.
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
