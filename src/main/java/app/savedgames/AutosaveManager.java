/*
 * Keeps the local game and a cloud autosave in step, using a random session id and nonce stored at
 * the head of every save to tell this device's uploads apart from other copies. markNeedsUpload
 * and rotateIds(true) set needsUpload, and openSavedGames then writes the game to currentSlot,
 * which is Autosave_1 or, once slot 1 holds a newer format, Autosave_2. saveState keeps rotating
 * copies in slots 3 to 5, and loading from another slot backs the replaced cloud game up to slot
 * 2. When the saved-games UI is shown, the current slot is opened and its ids are compared with
 * the local ones to decide whether to ask, load or do nothing. Conflicts reported by the snapshots
 * client are resolved either by the newest timestamp or through a dialog.
 */
package app.savedgames;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.snapshot.Snapshot;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;

import app.freecell.screen.Settings;
import app.freecell.screen.SaveManager;

import app.board.UiCommand;

public class AutosaveManager extends SavedGamesBase {
    /**
     * Holds the nonces this device has uploaded or read from its local state in the current
     * session, and is cleared on a new session. A cloud save with the same session id but a nonce
     * outside this set came from another copy.
     */
    private final Set usedNonces;
    private final String slot1Name;
    private final String slot2Name;
    private final String slotPrefix;
    /**
     * The highest slot number; slots slotCount-2 to slotCount, that is 3 to 5, take the rotating
     * saves.
     */
    private final int slotCount;
    /**
     * A random id for the play session, changed by rotateIds(true) and replaced by the id from a
     * restored snapshot.
     */
    private int saveSessionId;
    private int saveNonce;
    /**
     * Set when the cloud autosave lags behind the local game. It is cleared when openSavedGames
     * starts an upload or when the current slot itself was restored.
     */
    private boolean needsUpload;
    /**
     * The slot for the main autosave, which moves from slot 1 to slot 2 when slot 1 holds a save
     * in a newer format.
     */
    private String currentSlot;
    public boolean autosaveEnabled;
    /**
     * 0 asks the user, 1 loads a newer cloud save of the same session without asking, and 2 turns
     * off the check in showSavedGamesUi.
     */
    public int conflictPolicy;
    private final Random random;

    public AutosaveManager(final MainActivity activity) {
        super(activity);
        this.slotPrefix = "Autosave_";
        this.slotCount = 5;
        this.slot1Name = this.slotPrefix + "1";
        this.slot2Name = this.slotPrefix + "2";
        this.currentSlot = this.slot1Name;
        this.usedNonces = new HashSet();
        this.needsUpload = false;
        this.random = new Random();
        // Must run after random is set, because resetState draws the ids from it.
        this.resetState();
    }

    @Override
    Task onSnapshotLoaded(final Snapshot snapshot) {
        // Restores without the confirmation toast.
        return this.restoreSnapshot(snapshot, false);
    }

    public void markNeedsUpload() {
        this.needsUpload = true;
    }

    @Override
    protected Task openSavedGames(final boolean createIfMissing) {
        if (this.account == null) {
            return Tasks.forException(new Exception("Not signed in"));
        } else if (this.autosaveEnabled && this.needsUpload) {
            // The flag is cleared before the upload starts, and the nonce being uploaded is
            // recorded so that finding it in the cloud later is not taken for another copy's
            // progress.
            this.needsUpload = false;
            this.usedNonces.add(this.saveNonce);
            return this.createSnapshot(this.currentSlot, createIfMissing);
        } else {
            // When there is nothing to upload, the task completes at once with a null result.
            return Tasks.forResult(null);
        }
    }

    @Override
    protected void showSavedGamesUi() {
        super.showSavedGamesUi();
        // Refreshes the cloud settings buttons only when that fragment is present, nested inside
        // the Settings fragment.
        final Fragment settings = this.activity.getSupportFragmentManager().findFragmentByTag("Settings");
        if (settings != null) {
            final Fragment cloudSettings = settings.getChildFragmentManager().findFragmentByTag("Cloud Settings");
            if (cloudSettings != null) {
                ((SettingsFragment) cloudSettings).updateButtonVisibility();
            }
        }
        if (this.autosaveEnabled && this.conflictPolicy != 2) {
            // Failures go to handleFailure, and a successful open goes on to the conflict check.
            this.chainTask(ignore -> this.openSnapshot(this.currentSlot, false).addOnFailureListener((final Exception e) -> this.handleFailure(e)).onSuccessTask(savedGame -> this.resolveConflict((Snapshot) savedGame)));
        }
    }

    @Override
    protected Task onSnapshotOpened(final String filename, final boolean createIfMissing, final SnapshotsClient.DataOrConflict result) {
        if (!result.isConflict()) {
            return Tasks.forResult((Snapshot) result.getData());
        }
        final SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        // A conflict flag without conflict details is treated as plain data.
        if (conflict == null) {
            return Tasks.forResult((Snapshot) result.getData());
        }
        if (createIfMissing) {
            // Resolve automatically in favour of the most recently modified snapshot
            final Snapshot snapshot = conflict.getSnapshot();
            final Snapshot snapshot2 = conflict.getConflictingSnapshot();
            Snapshot snapshot3;
            // The comparison is strict, so equal timestamps keep the first snapshot. Example: 1000
            // against 2000 picks the conflicting snapshot.
            if (snapshot.getMetadata().getLastModifiedTimestamp() < snapshot2.getMetadata().getLastModifiedTimestamp()) {
                snapshot3 = snapshot2;
            } else {
                snapshot3 = snapshot;
            }
            // Resolving can report a further conflict, so the result goes back through this method
            // until plain data comes out.
            return Games.getSnapshotsClient(this.activity, this.account).resolveConflict(conflict.getConflictId(), snapshot3).onSuccessTask(result2 -> onSnapshotOpened(filename, createIfMissing, (SnapshotsClient.DataOrConflict) result2));
        } else {
            final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
            // The dialog either completes taskCompletionSource with the chosen snapshot or fails
            // it.
            super.activity.showDialog(new ConflictDialogFragment(taskCompletionSource, conflict.getSnapshot(), conflict.getConflictingSnapshot()));
            return taskCompletionSource.getTask().continueWithTask((final Task gmsTask) -> {
                if (gmsTask.isSuccessful()) {
                    return Games.getSnapshotsClient(this.activity, this.account).resolveConflict(conflict.getConflictId(), ((Snapshot) gmsTask.getResult())).onSuccessTask(result2 -> onSnapshotOpened(filename, createIfMissing, (SnapshotsClient.DataOrConflict) result2));
                } else if (gmsTask.getException() instanceof UserCancelledException) {
                    // Cancelling falls back to the automatic newest-wins resolution.
                    return onSnapshotOpened(filename, true, result);
                } else {
                    // Any other failure is passed on to the caller.
                    return Tasks.forException(gmsTask.getException());
                }
            });
        }
    }

    @Override
    protected Task createSnapshot(final String filename, final boolean createIfMissing) {
        if (this.account == null) {
            return Tasks.forException(new Exception("Not signed in"));
        }
        if (createIfMissing) {
            // Queued behind earlier work through chainTask; the game is serialized when the queued
            // step runs, not at this call.
            return this.chainTask((Task ig) -> saveNewSnapshot(filename, serializeState(), SaveManager.renderPreview(this.activity), SaveManager.getStatusText(this.activity), SaveManager.getElapsedTime(this.activity)));
        }
        return this.saveNewSnapshot(filename, this.serializeState(), SaveManager.renderPreview(this.activity), SaveManager.getStatusText(this.activity), SaveManager.getElapsedTime(this.activity));
    }

    public void readState(final DataInputStream dataInputStream) throws IOException {
        // Older local saves lack these fields, which then keep their values from resetState.
        // Example: version 19 reads the four fields here but not autoSignIn.
        if (Settings.saveVersion >= 18) {
            saveSessionId = dataInputStream.readInt();
            saveNonce = dataInputStream.readInt();
            autosaveEnabled = dataInputStream.readBoolean();
            conflictPolicy = dataInputStream.readInt();
        }
        if (Settings.saveVersion >= 20) {
            autoSignIn = dataInputStream.readBoolean();
        }
        // The nonce stored locally counts as one of this device's own.
        usedNonces.add(saveNonce);
    }

    public void writeState(final DataOutputStream dataOutputStream) throws IOException {
        // Always writes the newest layout, and the order must match readState.
        dataOutputStream.writeInt(saveSessionId);
        dataOutputStream.writeInt(saveNonce);
        dataOutputStream.writeBoolean(autosaveEnabled);
        dataOutputStream.writeInt(conflictPolicy);
        dataOutputStream.writeBoolean(autoSignIn);
    }

    // Writes into the empty or oldest of the slots 3 to 5
    private Task saveToOldestSlot(final byte[] snapshotData, final Bitmap screenshot, final String displayText, final long durationMillis) {
        return loadSnapshotTimestamps().onSuccessTask(timestamps -> {
            final HashMap map = (HashMap) timestamps;
            // The candidate starts at slot 3, and each later slot replaces it when the candidate
            // is filled and that slot is empty or older. Example: 3=100, 4=200, 5=50 gives 5. With
            // slot 3 at 100 and slot 4 empty, slot 4 is chosen and slot 5 is not compared with the
            // empty candidate.
            int index = this.slotCount - 2;
            for (int i = this.slotCount - 1; i <= this.slotCount; ++i) {
                if (map.get(this.slotPrefix + index) != null && (map.get(this.slotPrefix + i) == null || (long) map.get(this.slotPrefix + index) > (long) map.get(this.slotPrefix + i))) {
                    index = i;
                }
            }
            // Copied into a final local so the listener can use it.
            final int slot = index;
            return this.saveNewSnapshot(this.slotPrefix + slot, snapshotData, screenshot, displayText, durationMillis).addOnSuccessListener(metadata -> {
                this.showSavedMessage(this.slotPrefix + slot);
            });
        });
    }

    Task backupToSecondSlot(final Snapshot snapshot) {
        // Does nothing when autosave is off or the snapshot already is slot 2, and then completes
        // with the snapshot's metadata.
        if (this.autosaveEnabled && !snapshot.getMetadata().getUniqueName().equals(this.slot2Name)) {
            return this.copySnapshot(this.slot2Name, snapshot).addOnSuccessListener(metadata -> {
                this.showSavedMessage(this.slot2Name);
            });
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    public void resetState() {
        // Draws fresh random ids and restores the default settings: auto sign-in and autosave on,
        // policy 0.
        saveSessionId = random.nextInt();
        this.saveNonce = this.random.nextInt();
        this.autoSignIn = true;
        this.autosaveEnabled = true;
        this.conflictPolicy = 0;
    }

    public void rotateIds(final boolean newSession) {
        if (newSession) {
            final int saveSessionId = this.saveSessionId;
            this.saveSessionId = this.random.nextInt();
            // A new value that equals the old one is raised by one so the session always changes;
            // the increment wraps at Integer.MAX_VALUE.
            if (this.saveSessionId == saveSessionId) {
                ++this.saveSessionId;
            }
            // A new session must be uploaded and starts with no known nonces.
            this.needsUpload = true;
            this.usedNonces.clear();
        } else if (this.needsUpload) {
            final int saveNonce = this.saveNonce;
            this.saveNonce = this.random.nextInt();
            if (this.saveNonce == saveNonce) {
                ++this.saveNonce;
            }
        }
    }

    public Task saveState(final boolean chained) {
        if (this.account == null) {
            return Tasks.forException(new Exception("Not signed in"));
        }
        // The state and preview are captured now, even when the save is queued.
        final byte[] serializeState = this.serializeState();
        final Bitmap renderPreview = SaveManager.renderPreview(this.activity);
        final String statusText = SaveManager.getStatusText(this.activity);
        final long elapsedTime = SaveManager.getElapsedTime(this.activity);
        // No rotating save is made when autosave is off or the game is won; the task then
        // completes with null.
        if (this.autosaveEnabled && !SaveManager.isGameWon(this.activity)) {
            if (chained) {
                return this.chainTask((Task gmsTask) -> this.saveToOldestSlot(serializeState, renderPreview, statusText, elapsedTime));
            }
            return this.saveToOldestSlot(serializeState, renderPreview, statusText, elapsedTime);
        }
        return Tasks.forResult(null);
    }

    // Layout: format version (0), session id, nonce, then the game itself
    private byte[] serializeState() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Format version 0; restoreSnapshot and resolveConflict reject any value above it.
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(this.saveSessionId);
            dataOutputStream.writeInt(this.saveNonce);
            SaveManager.saveGame(this.activity, dataOutputStream);
        } catch (Exception ex) {
        }
        // If writing fails, the bytes written before the exception are returned as they are.
        return byteArrayOutputStream.toByteArray();
    }

    private void showSavedMessage(final String str) {
        // The saved_to_slot format string receives the slot name, for example Autosave_4.
        this.activity.dispatch(UiCommand.SHOW_TOAST, String.format(this.activity.getString(R.string.saved_to_slot), str));
    }

    Task restoreSnapshot(final Snapshot snapshot, final boolean showConfirmation) {
        try {
            final byte[] contents = snapshot.getSnapshotContents().readFully();
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(contents));
            // A positive format version was written by a newer release
            if (dataInputStream.readInt() > 0) {
                this.activity.dispatch(UiCommand.DIALOG_TEXT, R.string.saved_newer_version);
            } else {
                // Adopts the snapshot's ids, so this device continues that save's session.
                this.saveSessionId = dataInputStream.readInt();
                this.saveNonce = dataInputStream.readInt();
                SaveManager.restoreGame(this.activity, dataInputStream);
                this.activity.dispatch(UiCommand.REMOVE_DIALOGS);
                this.activity.uiLayout.refresh();
                // A snapshot from another slot starts a new session that must be uploaded. If
                // autosave is on, the current slot is first opened and backed up to slot 2, and
                // the restored game is then uploaded over it whether or not the backup succeeded;
                // that path returns without the toast.
                if (!snapshot.getMetadata().getUniqueName().equals(this.currentSlot)) {
                    this.rotateIds(true);
                    if (this.autosaveEnabled) {
                        return this.openSnapshot(this.currentSlot, false).onSuccessTask(snapshot1 -> this.finishLoad((Snapshot) snapshot1)).continueWithTask((final Task gmsTask) -> this.openSavedGames(false));
                    }
                } else {
                    // The game came from the current slot, so the cloud already matches it.
                    this.needsUpload = false;
                }
                if (showConfirmation) {
                    this.activity.dispatch(UiCommand.SHOW_TOAST, R.string.saved_game_loaded);
                }
            }
        } catch (Exception ex) {
            // Any read or restore failure shows the failure dialog, and the metadata is still
            // returned.
            this.activity.dispatch(UiCommand.DIALOG_TEXT, R.string.saved_load_failed);
        }
        return this.getSnapshotMetadata(snapshot);
    }

    // Compares the session id and nonce stored in the cloud autosave with the local ones
    private Task resolveConflict(final Snapshot snapshot) {
        // Skipped while the activity is closing, since no dialog can be shown then.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(snapshot.getSnapshotContents().readFully()));
                // A newer-format cloud save moves the check from slot 1 to slot 2 once. When
                // currentSlot is already slot 2, it stops here.
                if (dataInputStream.readInt() > 0) {
                    final Task snapshotMetadata = this.getSnapshotMetadata(snapshot);
                    if (this.currentSlot.equals(this.slot1Name)) {
                        this.currentSlot = this.slot2Name;
                        this.showSavedGamesUi();
                    }
                    return snapshotMetadata;
                }
                final int sessionId = dataInputStream.readInt();
                final int nonce = dataInputStream.readInt();
                // Same session: a differing nonce that this device did not upload means another
                // copy advanced the game.
                if (sessionId == this.saveSessionId) {
                    if (this.saveNonce != nonce && !this.usedNonces.contains(nonce)) {
                        // Policy 0 asks, passing false where a foreign session passes true below;
                        // policy 1 restores with a toast.
                        if (this.conflictPolicy == 0) {
                            final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                            this.activity.showDialog(new ConflictResolveFragment(taskCompletionSource, false, snapshot, null));
                            return taskCompletionSource.getTask();
                        } else if (this.conflictPolicy == 1) {
                            return this.restoreSnapshot(snapshot, true);
                        }
                    }
                    return this.getSnapshotMetadata(snapshot);
                }
                // A different session always asks, whatever the policy.
                final TaskCompletionSource taskCompletionSource2 = new TaskCompletionSource();
                this.activity.showDialog(new ConflictResolveFragment(taskCompletionSource2, true, snapshot, null));
                return taskCompletionSource2.getTask();
            } catch (Exception ex) {
                ex.printStackTrace();
                // The failure is returned to the caller's task chain.
                return Tasks.forException(ex);
            }
        }
        return this.getSnapshotMetadata(snapshot);
    }

    public void saveNow() {
        // The task is dropped, so failures are not reported to the caller.
        this.saveState(true);
    }

    public void flushPendingSave() {
        // Uploads a pending change through createSnapshot with createIfMissing true, so it is
        // queued behind earlier work.
        this.openSavedGames(true);
    }

    public Task discardSnapshot(final Snapshot snapshot) {
        return Games.getSnapshotsClient(this.activity, this.account).discardAndClose(snapshot);
    }

    // Replaces the cloud snapshot with the game on this device
    public Task overwriteSnapshot(final Snapshot snapshot) {
        return this.commitSnapshot(snapshot, this.serializeState(), SaveManager.renderPreview(this.activity), SaveManager.getStatusText(this.activity), SaveManager.getElapsedTime(this.activity));
    }

    // Before a save from another session replaces the game, the game is kept in a rotating slot
    public Task prepareLoad(final boolean chained) {
        return this.saveState(chained);
    }

    Task finishLoad(final Snapshot snapshot) {
        // The metadata is returned whether or not the backup succeeded.
        return this.backupToSecondSlot(snapshot).continueWithTask((final Task gmsTask) -> this.getSnapshotMetadata(snapshot));
    }
}
