/*
 * Robolectric tests of what the saved-games layer does when the cloud autosave was not written
 * last by this game. Setup signs in and plays two deals, pausing after each, so firstSave holds
 * the first deal while the local game is the second. Each test plants a competing save in
 * Autosave_1. That save is either a real snapshot conflict made by two commits, or a copy of
 * firstSave with another session id or nonce. The test then calls showSavedGamesUi and checks
 * which dialog appears, which version survives and which deal is playing afterwards.
 */
package app.savedgames;

import static app.savedgames.CloudSaveTest.cloud;
import static app.savedgames.CloudSaveTest.cloudOptions;
import static app.savedgames.CloudSaveTest.contents;
import static app.savedgames.CloudSaveTest.deal;
import static app.savedgames.CloudSaveTest.newGame;
import static app.savedgames.CloudSaveTest.pause;
import static app.savedgames.CloudSaveTest.result;
import static app.savedgames.CloudSaveTest.settle;
import static app.savedgames.CloudSaveTest.writeAsAnotherDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.TestHost;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ConflictTest {
    MainActivity a;
    /**
     * The first deal's autosave bytes, read before the second deal's pause rewrites Autosave_1;
     * tests plant copies of it under other ids.
     */
    byte[] firstSave;
    String firstGame, secondGame;

    @Before
    public void twoGamesPlayedWhileSignedIn() throws Exception {
        a = TestHost.start();
        settle();
        CloudSaveTest.signIn(a);
        newGame(a);
        pause(a);
        // Read right after the first pause, while Autosave_1 still holds the first deal.
        firstSave = contents(a, "Autosave_1");
        firstGame = deal(a);
        // The second deal and its pause leave Autosave_1 written by this session for secondGame,
        // which the later tests treat as the device's own save.
        newGame(a);
        pause(a);
        secondGame = deal(a);
    }

    Fragment dialog() {
        return a.getSupportFragmentManager().findFragmentByTag("DIALOG");
    }

    /**
     * The dialog must already be showing: findFragmentByTag returns null otherwise, and getView
     * would then throw.
     */
    String text(int button) {
        return ((Button) dialog().getView().findViewById(button)).getText().toString();
    }

    void click(int button) {
        dialog().getView().findViewById(button).performClick();
        // Settling after the click lets the chosen version be written or loaded before the test
        // checks it.
        settle();
    }

    /** A save with the session id and nonce of another writer. */
    static byte[] withIds(byte[] save, int session, int nonce) {
        // Clones so the caller's array, usually firstSave, stays intact for later use in the same
        // test.
        byte[] copy = save.clone();
        // Overwrites the big-endian ints at byte offsets 4 and 8, the same offsets that session
        // and nonce read back.
        ByteBuffer.wrap(copy).putInt(4, session).putInt(8, nonce);
        return copy;
    }

    static int session(byte[] save) {
        return ByteBuffer.wrap(save).getInt(4);
    }

    static int nonce(byte[] save) {
        return ByteBuffer.wrap(save).getInt(8);
    }

    /** Two writers open the autosave; the one that commits last commits over a changed snapshot. */
    void conflict() {
        Snapshot here = ((SnapshotsClient.DataOrConflict<Snapshot>) result(cloud(a).open("Autosave_1", false, -1))).getData();
        Snapshot there = ((SnapshotsClient.DataOrConflict<Snapshot>) result(cloud(a).open("Autosave_1", false, -1))).getData();
        // Each description holds the slot name and the writer, and these become the two button
        // labels the conflict dialog shows.
        result(cloud(a).commitAndClose(here, new SnapshotMetadataChange.Builder().setDescription("Autosave_1\nthis device").build()));
        result(cloud(a).commitAndClose(there, new SnapshotMetadataChange.Builder().setDescription("Autosave_1\nanother device").build()));
        // The tests rely on this third open reporting a conflict before the UI is asked to resolve
        // it.
        assertTrue(((SnapshotsClient.DataOrConflict<Snapshot>) result(cloud(a).open("Autosave_1", false, -1))).isConflict());
    }

    /**
     * Returns the description of whatever snapshot Autosave_1 holds now, and fails if the conflict
     * is still unresolved.
     */
    String kept() {
        SnapshotsClient.DataOrConflict<Snapshot> opened = result(cloud(a).open("Autosave_1", false, -1));
        assertFalse(opened.isConflict());
        return opened.getData().getMetadata().getDescription();
    }

    @Test
    public void theConflictDialogKeepsTheChosenVersion() {
        conflict();
        // Opening the saved-games UI is what notices the conflict and shows a dialog.
        a.savedGames.showSavedGamesUi();
        settle();
        assertTrue(dialog() instanceof ConflictDialogFragment);
        // Button 1 offers the version committed first, button 2 the one committed last.
        assertEquals("Autosave_1\nthis device", text(R.id.MSG_button1));
        assertEquals("Autosave_1\nanother device", text(R.id.MSG_button2));
        click(R.id.MSG_button2);
        assertEquals("Autosave_1\nanother device", kept());

        // A second conflict tests the other button, so each choice is shown to keep its own
        // version.
        conflict();
        a.savedGames.showSavedGamesUi();
        settle();
        click(R.id.MSG_button1);
        assertEquals("Autosave_1\nthis device", kept());
        // Once resolved, no fragment is left under the DIALOG tag.
        assertNull(dialog());
    }

    @Test
    public void aSaveFromAnotherSessionIsLoadedWhenChosenAndThisGameKeptInASlot() throws Exception {
        // XOR with 1 flips the lowest bit, so the session always differs from this one; for
        // example, session 4 becomes 5.
        writeAsAnotherDevice(a, "Autosave_1", withIds(firstSave, session(firstSave) ^ 1, 7));
        a.savedGames.showSavedGamesUi();
        settle();
        // A save from another session gets ConflictResolveFragment rather than the snapshot
        // conflict dialog.
        assertTrue(dialog() instanceof ConflictResolveFragment);
        assertEquals("Autosave_1\nanother device", text(R.id.MSG_button1));
        // Button 2 stands for the local game and is labelled starting with the incomplete-game
        // string.
        assertTrue(text(R.id.MSG_button2).startsWith(a.getString(R.string.saved_incomplete_game)));
        click(R.id.MSG_button1);
        assertEquals(firstGame, deal(a));
        // Loading the other save keeps the local deal in Autosave_3 instead of dropping it.
        assertEquals(secondGame, deal(a, contents(a, "Autosave_3")));
    }

    @Test
    public void keepingThisGameOverAnotherSessionsSaveOverwritesIt() throws Exception {
        int other = session(firstSave) ^ 1;
        writeAsAnotherDevice(a, "Autosave_1", withIds(firstSave, other, 7));
        a.savedGames.showSavedGamesUi();
        settle();
        click(R.id.MSG_button2);
        byte[] cloud = contents(a, "Autosave_1");
        // Keeping this game writes the local deal back over Autosave_1.
        assertEquals(secondGame, deal(a, cloud));
        // The rewritten save no longer carries the other session's id.
        assertNotEquals(other, session(cloud));
        // The local game is left as it was.
        assertEquals(secondGame, deal(a));
    }

    @Test
    public void onlyAForeignNonceInThisSessionIsAConflict() {
        // A save this session wrote itself, with its own session and nonce, raises no dialog.
        byte[] own = contents(a, "Autosave_1");
        a.savedGames.showSavedGamesUi();
        settle();
        assertNull(dialog());

        // Keeps the session but flips the nonce's lowest bit, as if another device had written in
        // between.
        byte[] foreign = withIds(firstSave, session(own), nonce(own) ^ 1);
        writeAsAnotherDevice(a, "Autosave_1", foreign);
        a.savedGames.showSavedGamesUi();
        settle();
        assertEquals("Autosave_1\nanother device", text(R.id.MSG_button1));
        click(R.id.MSG_button1);
        assertEquals(firstGame, deal(a));
    }

    @Test
    public void theSavedGamesOptionsDecideConflictsAndTurnAutosaveOffForGood() throws Exception {
        View options = cloudOptions(a);
        ((Spinner) options.findViewById(R.id.spinner_saved_limit)).setSelection(1); // load the cloud save
        settle();
        // Plants a foreign-nonce save, which in the previous test brings up a dialog.
        byte[] own = contents(a, "Autosave_1");
        writeAsAnotherDevice(a, "Autosave_1", withIds(firstSave, session(own), nonce(own) ^ 1));
        a.savedGames.showSavedGamesUi();
        settle();
        // With the option at position 1, the cloud save is loaded without asking, so the first
        // deal is playing now.
        assertNull(dialog());
        assertEquals(firstGame, deal(a));

        ((Spinner) options.findViewById(R.id.spinner_file_type)).setSelection(1); // autosave off
        settle();
        pause(a);
        // A fresh activity shows whether both spinner choices outlive the old one.
        a = TestHost.start();
        settle();
        options = cloudOptions(a);
        assertEquals(1, ((Spinner) options.findViewById(R.id.spinner_file_type)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) options.findViewById(R.id.spinner_saved_limit)).getSelectedItemPosition());
        byte[] cloud = contents(a, "Autosave_1");
        newGame(a);
        pause(a);
        // With autosave off, pausing after a new deal leaves the cloud bytes exactly as they were.
        assertArrayEquals(cloud, contents(a, "Autosave_1"));
    }
}
