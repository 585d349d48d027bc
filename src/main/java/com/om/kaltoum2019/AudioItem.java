/*
 * Describes a playlist track and moves it between JSON, parcels and the player; AudioService uses
 * its type to choose between assets, the cache and the file or URL itself. Equality compares file,
 * title, description and type, and artist, album and year are mutable extras that travel in
 * parcels but not in JSON.
 */
package com.om.kaltoum2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: its file (an asset name, a path or a URL), texts and type.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track types array.
     */
    public enum Type {
        /** a file under the playlist's folder in assets/ */
        ASSET,
        /** a URL played as it arrives */
        STREAM,
        /** a URL of a live broadcast, which has no end and can't be downloaded */
        LIVE_STREAM,
        /** a URL that can also be downloaded into the cache */
        DOWNLOADABLE,
        /** a URL of a playlist file (.m3u or .pls) that expands into its tracks */
        PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    final String file;
    final String title;
    final String description;
    final Type type;
    String artist;
    String album;
    String year;

    AudioItem(String file, String title, String description, Type type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for a track played from a URL.
     */
    boolean isStream() {
        // Decided by the file's scheme, not by type. A STREAM whose file is a local path counts as
        // no stream, while a DOWNLOADABLE or LIVE_STREAM URL counts as one.
        return !isAsset() && file != null && (file.startsWith("http://") || file.startsWith("https://"));
    }

    /**
     * The asset's path: under the playlist's folder when there is one, so folder "music" and file
     * "a.mp3" give "music/a.mp3".
     */
    String assetPath(String folder) {
        // A null or empty folder gives the file name alone.
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    boolean isDownloadable() {
        return type == Type.DOWNLOADABLE;
    }

    /**
     * Trims the URI and decodes its escapes, so "a%20b.mp3" and "a b.mp3" compare equal.
     */
    static String normalizeUri(String uri) {
        // uri must not be null, because trim is called on it.
        return Uri.decode(uri.trim());
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return Equality.areEqual(a, b);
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
        return Equality.areEqual(file, other.file) && Equality.areEqual(title, other.title)
                && Equality.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the file alone stays consistent with equals, because equal items share a file.
        // Items that differ only in title share a hash but still compare unequal.
        return file != null ? file.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        // artist, album and year are left out, so they are lost across a JSON round trip. type
        // must be non-null here, since its name is taken.
        return new JSONObject().put("file", file).put("title", title).put("description", description).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // file and type are required and throw JSONException when absent, while a missing title or
        // description becomes "" from optString. An unknown type name throws
        // IllegalArgumentException, not JSONException.
        return new AudioItem(json.getString("file"), json.optString("title"), json.optString("description"), Type.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly, because
        // parcels carry no field names.
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        // A null type is written as a null string, so createFromParcel restores it as null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String file = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(file, title, description, type != null ? Type.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
