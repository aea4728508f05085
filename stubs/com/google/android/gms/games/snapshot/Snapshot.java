// Stand-in for Play Games' Snapshot (play-services-games), not served here: an opened snapshot, with the
// revision it was read at (see com.google.android.gms.games.SnapshotsClient).
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    /**
     * Absent from the library's Snapshot; commitAndClose compares it with the stored revision to
     * find conflicts.
     */
    public final long revision;

    public Snapshot(SnapshotMetadata metadata, byte[] data, long revision) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
        this.revision = revision;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
