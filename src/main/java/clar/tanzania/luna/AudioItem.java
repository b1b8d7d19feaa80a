/*
 * Holds one track's metadata, uri and type, and moves it through Parcels field by field in a fixed
 * order. Equality uses only the uri, title and type, so items that differ only in album, artist,
 * year or description are equal and hash alike. Static helpers compare items that may be null and
 * tidy uris. Instance checks decide from the type and the uri's scheme whether a track is an
 * asset, can be cached or has a uri to share.
 */
package clar.tanzania.luna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, because it travels in a Bundle and in intent extras.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM;

        /**
         * Takes the words of the track type arrays: "asset", "file" or "stream" (and the constant
         * names, which the saved playlist file holds).
         */
        static Type parse(String word) {
            // Locale.ROOT keeps the uppercasing the same on every device: " stream " gives STREAM.
            // An unknown word throws IllegalArgumentException, and null throws
            // NullPointerException at trim.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public final AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public AudioItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other breaks
     * unparceling.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // empty() has no type.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * The item that stands for "no track": every field is null.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the offline cache; a live stream never ends.
     */
    public boolean isCacheable() {
        // An asset or a local file fails this check, and so does a FILE whose uri is null.
        return type == Type.FILE && isHttpUri(uri);
    }

    /**
     * An asset's uri is a path inside this app, so only an http(s) uri means something to another
     * app.
     */
    public boolean hasShareableUri() {
        return isHttpUri(uri);
    }

    private static boolean isHttpUri(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while one null against an item does not.
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * For example " http://host/a/ " gives "http://host/a"; null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Only one trailing slash is removed: "a//" gives "a/", and "/" gives "".
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // The type is compared by reference, which is sound for enum constants and treats two null
        // types as equal.
        return Objects.equals(uri, item.uri) && Objects.equals(title, item.title) && type == item.type;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal items always hash alike.
        return Objects.hash(uri, title, type);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // A null type is written as a null string, which the parcel constructor turns back into a
        // null type.
        out.writeString(type != null ? type.name() : null);
    }
}
