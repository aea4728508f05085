// Stand-in for Play Games' SnapshotMetadataChange (play-services-games), not served here: what a commit
// changes; a value left unset keeps the snapshot's own.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Unlike the library, where this is an interface, this stub is a plain class, and its Builder has
 * no setProgressValue or fromMetadata.
 */
public class SnapshotMetadataChange {
    private final String description;
    private final Long playedTimeMillis;
    private final Bitmap coverImage;

    SnapshotMetadataChange(String description, Long playedTimeMillis, Bitmap coverImage) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
        this.coverImage = coverImage;
    }

    public String getDescription() {
        return description;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public static final class Builder {
        private String description;
        private Long playedTimeMillis;
        private Bitmap coverImage;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            this.coverImage = coverImage;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, playedTimeMillis, coverImage);
        }
    }
}
