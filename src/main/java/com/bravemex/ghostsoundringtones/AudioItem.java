package com.bravemex.ghostsoundringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: what is shown for it and where its sound comes from.
 */
public class AudioItem implements Parcelable {
    /** What an entry of a screen's track list is. */
    public enum TrackType {
        /** A sound file among the app's assets. */
        ASSET,
        /** An audio file on a web server. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote .m3u or .pls playlist, to be replaced by the entries it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for "no track"; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a web address that may be shown or shared. */
    public boolean isRemote() {
        return !isAsset() && uri != null;
    }

    /** A remote file that can be downloaded for offline play. */
    public boolean isCacheable() {
        return type == TrackType.FILE && uri != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
