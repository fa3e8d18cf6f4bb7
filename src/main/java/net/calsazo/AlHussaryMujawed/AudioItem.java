/*
 * Describes one playlist track: its uri, its kind and its tag text, plus the checks the player
 * uses to choose how to open it. The constructor turns a null uri into an empty one and forces an
 * empty uri or a null type to UNAVAILABLE, so the other checks can rely on a non-null uri. Items
 * travel between components as Parcelables, written and read field by field in the same order.
 */
package net.calsazo.AlHussaryMujawed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: an asset, a local file, a remote file, a live stream or a feed. */
public class AudioItem implements Parcelable {

    /** Kind of track, read from the section's track-type array (see {@link #fromString}). */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PODCAST, UNAVAILABLE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Only a podcast feed is replaced by its episodes when a playlist is expanded. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** "asset", "file", "remote", "stream" or "podcast", any case; anything else is UNAVAILABLE. */
        public static Type fromString(String s) {
            // Locale.US keeps the case mapping the same on every device, so " Stream " and
            // "stream" both give STREAM.
            String name = s == null ? "" : s.trim().toUpperCase(Locale.US);
            for (Type type : values()) {
                // UNAVAILABLE is skipped in the search, but the fallback returns it anyway, so
                // "unavailable" maps the same as unknown text.
                if (type != UNAVAILABLE && type.name().equals(name)) {
                    return type;
                }
            }
            return UNAVAILABLE;
        }
    }

    /**
     * empty() returns this one shared instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", Type.UNAVAILABLE);

    /** Asset path relative to Playlist.folder, device path or url; the cache key. Never null. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Feed pubDate text. */
    public String date;
    /** Feed title. */
    public String channel;
    public String comments;
    /** Seconds, 0 when unknown. */
    public int duration;
    public Type type;

    AudioItem(String uri, Type type) {
        this.uri = uri == null ? "" : uri;
        // Example: new AudioItem(null, Type.REMOTE) gets uri "" and type UNAVAILABLE.
        this.type = this.uri.isEmpty() || type == null ? Type.UNAVAILABLE : type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isRemote() {
        // A live stream counts as remote, but only REMOTE passes isCacheable.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A remote file that can be downloaded into the cache (not a live stream). */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isUnavailable() {
        return type == Type.UNAVAILABLE || uri.isEmpty();
    }

    public boolean isSameAs(AudioItem other) {
        // Items with empty uris are never the same, not even an item compared with itself; areSame
        // catches that case, and two nulls, by identity.
        return other != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type is written by name and createFromParcel maps it back with Type.valueOf, so the
        // write order here must match the read order there.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeString(channel);
        out.writeString(comments);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor runs again here, so its empty-uri rule applies to parcelled items
            // too.
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()));
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.channel = in.readString();
            item.comments = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
