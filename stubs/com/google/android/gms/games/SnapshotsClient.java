// Stand-in for Play Games' SnapshotsClient (play-services-games), not served here. Snapshots are kept on
// this machine in the app's files, in snapshots/<account e-mail>/<unique name>/: "data" (the bytes),
// "info" (revision, description, played time, last-modified time) and "cover.png". Each commit raises
// the revision. A commit of a snapshot that another writer committed after it was opened is kept beside
// it in "conflict/", and opening it reports the conflict until resolveConflict settles it. Conflicts are
// always reported (the code opens with the manual conflict policy only).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class SnapshotsClient {
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    private final File dir;

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        dir = new File(activity.getFilesDir(), "snapshots/" + account.getEmail());
        CoverImages.register(activity.getApplicationContext());
    }

    public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound, int conflictPolicy) {
        File main = new File(dir, uniqueName);
        if (!main.exists() && !createIfNotFound) return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        try {
            Snapshot snapshot = read(uniqueName, main);
            File other = new File(main, "conflict");
            if (other.exists()) return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(uniqueName, snapshot, read(uniqueName, other))));
            return Tasks.forResult(new DataOrConflict<>(snapshot, null));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        File main = new File(dir, name);
        try {
            long revision = read(name, main).revision;
            return Tasks.forResult(write(snapshot, change, revision == snapshot.revision ? main : new File(main, "conflict"), revision + 1));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Nothing of an opened snapshot is written before its commit. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        File main = new File(dir, conflictId);
        try {
            write(snapshot, new SnapshotMetadataChange.Builder().build(), main, read(conflictId, main).revision + 1);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        File other = new File(main, "conflict");
        for (File f : other.listFiles()) f.delete();
        other.delete();
        return open(conflictId, false, -1);
    }

    /**
     * forceReload is ignored and every call reads the folders again; in the library, false may be
     * answered from cached data.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        DataHolder.Builder rows = DataHolder.builder(SnapshotMetadataBuffer.COLUMNS);
        try {
            for (SnapshotMetadata meta : list()) {
                ContentValues row = new ContentValues();
                row.put("unique_name", meta.getUniqueName());
                row.put("description", meta.getDescription());
                row.put("cover_uri", meta.getCoverImageUri() == null ? null : meta.getCoverImageUri().toString());
                row.put("played_time", meta.getPlayedTime());
                row.put("last_modified", meta.getLastModifiedTimestamp());
                rows.withRow(row);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(rows.build(0))));
    }

    /**
     * The picker's intent: it shows the saves in "snapshots"; its answer holds the chosen one under
     * SNAPSHOT_METADATA, or SNAPSHOT_NEW when a new save was asked for.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        try {
            // allowDelete and maxSnapshots are ignored; in the library they allow deleting saves
            // and cap how many are shown.
            return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton).putParcelableArrayListExtra("snapshots", list()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private ArrayList<SnapshotMetadata> list() throws IOException {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) for (String name : names) list.add(read(name, new File(dir, name)).getMetadata());
        return list;
    }

    private static Snapshot read(String name, File dir) throws IOException {
        File info = new File(dir, "info");
        if (!info.exists()) return new Snapshot(new SnapshotMetadata(name, null, null, 0, 0), new byte[0], 0);
        try (DataInputStream in = new DataInputStream(new FileInputStream(info))) {
            long revision = in.readLong();
            String description = in.readUTF();
            long playedTime = in.readLong();
            long modified = in.readLong();
            File cover = new File(dir, "cover.png");
            SnapshotMetadata meta = new SnapshotMetadata(name, description, cover.exists() ? Uri.fromFile(cover) : null, playedTime, modified);
            return new Snapshot(meta, Files.readAllBytes(new File(dir, "data").toPath()), revision);
        }
    }

    private static SnapshotMetadata write(Snapshot snapshot, SnapshotMetadataChange change, File dir, long revision) throws IOException {
        SnapshotMetadata old = snapshot.getMetadata();
        String description = change.getDescription() != null ? change.getDescription() : old.getDescription();
        long playedTime = change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : old.getPlayedTime();
        dir.mkdirs();
        Files.write(new File(dir, "data").toPath(), snapshot.getSnapshotContents().readFully());
        File cover = new File(dir, "cover.png");
        if (change.getCoverImage() != null) {
            try (OutputStream out = new FileOutputStream(cover)) {
                change.getCoverImage().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else if (old.getCoverImageUri() != null && !cover.getPath().equals(old.getCoverImageUri().getPath())) {
            Files.copy(new File(old.getCoverImageUri().getPath()).toPath(), cover.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        long modified = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "info")))) {
            out.writeLong(revision);
            out.writeUTF(description == null ? "" : description);
            out.writeLong(playedTime);
            out.writeLong(modified);
        }
        return new SnapshotMetadata(old.getUniqueName(), description, cover.exists() ? Uri.fromFile(cover) : null, playedTime, modified);
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /**
     * Lacks the library's getResolutionSnapshotContents, so a merge is resolved by passing a whole
     * snapshot to resolveConflict.
     */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        /**
         * Here the id is the snapshot's unique name, which resolveConflict uses as its folder; the
         * library's conflict ids are separate values.
         */
        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
