// Stand-in for Play Games' SnapshotMetadata (play-services-games), not served here: what the saved-games
// list and picker show of a snapshot.
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the library, where SnapshotMetadata is an interface that also reports the game, owner and
 * title, this stub is a plain class built through its public constructor or from a parcel.
 */
public class SnapshotMetadata implements Parcelable {
    public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader()), in.readLong(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
    private final String uniqueName;
    private final String description;
    private final Uri coverImageUri;
    private final long playedTime;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String description, Uri coverImageUri, long playedTime, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.coverImageUri = coverImageUri;
        this.playedTime = playedTime;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public Uri getCoverImageUri() {
        return coverImageUri;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeParcelable(coverImageUri, flags);
        out.writeLong(playedTime);
        out.writeLong(lastModifiedTimestamp);
    }
}
