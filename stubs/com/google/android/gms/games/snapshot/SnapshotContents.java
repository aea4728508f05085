// Stand-in for Play Games' SnapshotContents (play-services-games), not served here: the bytes of an
// opened snapshot, written to this machine on commit.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() {
        return data;
    }

    /**
     * Always true here, unlike Play Games, where a failed write returns false.
     */
    public boolean writeBytes(byte[] content) {
        data = content;
        return true;
    }
}
