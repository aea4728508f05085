// Stand-in for Play Games' SnapshotMetadataBuffer (play-services-games), not served here: the loaded list
// of snapshots, one row of the served DataHolder each.
package com.google.android.gms.games.snapshot;

import android.net.Uri;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.common.data.DataHolder;

public final class SnapshotMetadataBuffer extends AbstractDataBuffer<SnapshotMetadata> {
    public static final String[] COLUMNS = { "unique_name", "description", "cover_uri", "played_time", "last_modified" };

    public SnapshotMetadataBuffer(DataHolder rows) {
        super(rows);
    }

    /**
     * Builds a detached copy on each call; Play Games returns views that become invalid once the
     * buffer is released.
     */
    @Override
    public SnapshotMetadata get(int row) {
        int window = mDataHolder.getWindowIndex(row);
        String cover = mDataHolder.getString("cover_uri", row, window);
        return new SnapshotMetadata(mDataHolder.getString("unique_name", row, window), mDataHolder.getString("description", row, window),
            cover == null ? null : Uri.parse(cover), mDataHolder.getLong("played_time", row, window), mDataHolder.getLong("last_modified", row, window));
    }
}
