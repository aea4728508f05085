/*
 * Robolectric tests of cloud saved games. They cover sign-in and how it is remembered across
 * starts, saving to new named slots through the picker, loading a chosen save, autosave rotation,
 * refusing a newer format and what a cancelled sign-in does. The helpers answer the pages the app
 * starts for a result and run the main loop and real time until the cloud calls finish. They read
 * the snapshots directly through a SnapshotsClient for the signed-in account, to compare their
 * game with the running one.
 */
package app.savedgames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.TestHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.board.UiCommand;
import app.freecell.screen.GameController;
import app.freecell.screen.Settings;
import solitaire.model.CardPile;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    MainActivity a;

    @Before
    public void start() {
        a = TestHost.start();
        settle();
    }

    /** Runs the main loop until the cloud calls (and the cover loads on their own thread) are done. */
    static void settle() {
        // 30 rounds of 16 ms of looper time and at least 10 ms of real sleep make 480 ms simulated
        // and 300 ms or more of wall time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The page the app opened last (sign-in or picker), answered as the user does. */
    static void answer(MainActivity a, int resultCode, Intent data) {
        // Takes the next entry started for a result off the queue, so each page is answered once.
        reply(a, shadowOf(a).getNextStartedActivityForResult().intent, resultCode, data);
    }

    static void reply(MainActivity a, Intent page, int resultCode, Intent data) {
        // Delivers the result to the activity, then lets the cloud work it triggers finish.
        shadowOf(a).receiveResult(page, resultCode, data);
        settle();
    }

    static void signIn(MainActivity a) {
        // the app asks for sign-in by itself at the start
        answer(a, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertTrue(a.savedGames.isSignedIn());
    }

    static <T> T result(Task task) {
        settle();
        // getResult throws if the task failed or has not finished, so settle runs first. The
        // unchecked cast takes the caller's T.
        return (T) task.getResult();
    }

    static SnapshotsClient cloud(MainActivity a) {
        return Games.getSnapshotsClient(a, a.savedGames.account);
    }

    static byte[] contents(MainActivity a, String name) {
        // Opens the named snapshot without creating it and reads all its bytes.
        SnapshotsClient.DataOrConflict<Snapshot> opened = result(cloud(a).open(name, false, -1));
        return opened.getData().getSnapshotContents().readFully();
    }

    /** The cards of each pile of the running game. */
    static String deal(MainActivity a) {
        return deal(a.gameController);
    }

    static String deal(GameController game) {
        StringBuilder piles = new StringBuilder();
        // Only the first getCount cards of each pile's array are appended, so slots past the count
        // never affect the comparison.
        for (CardPile pile : game.getGame().getPiles()) piles.append(Arrays.toString(Arrays.copyOf(pile.getCards(), pile.getCount())));
        return piles.toString();
    }

    /** The cards of each pile of the game in a cloud save (after its version, session id and nonce). */
    static String deal(MainActivity a, byte[] save) throws Exception {
        // A fresh controller reads the save, which leaves the running game untouched.
        GameController game = new GameController(a);
        game.readState(new DataInputStream(new ByteArrayInputStream(save, 12, save.length - 12)));
        return deal(game);
    }

    /** Writes a save as another device does. */
    static void writeAsAnotherDevice(MainActivity a, String name, byte[] save) {
        // Opens the snapshot with create set to true and writes the bytes. It commits them under a
        // description made of the name plus a line naming another device.
        Snapshot snapshot = ((SnapshotsClient.DataOrConflict<Snapshot>) result(cloud(a).open(name, true, -1))).getData();
        snapshot.getSnapshotContents().writeBytes(save);
        result(cloud(a).commitAndClose(snapshot, new SnapshotMetadataChange.Builder().setDescription(name + "\nanother device").build()));
    }

    static void newGame(MainActivity a) {
        // Sets the games-played count to 1 before asking for a new deal, then waits for both the
        // board and the cloud work.
        Settings.gamesPlayed = 1;
        a.dispatch(UiCommand.NEW_GAME);
        TestHost.settle();
        settle();
    }

    /** What the app does when it goes to the background: the save, and the autosave with it. */
    static void pause(MainActivity a) {
        a.settings.markChanged();
        a.settings.save();
        settle();
    }

    /** Opens the options screen and returns the view of its saved-games part. */
    static View cloudOptions(MainActivity a) {
        a.dispatch(UiCommand.SETTINGS);
        settle();
        // The cloud part is a child fragment, found by its tag in the child manager of the options
        // fragment.
        return a.getSupportFragmentManager().findFragmentByTag("Settings").getChildFragmentManager().findFragmentByTag("Cloud Settings").getView();
    }

    /** Opens the saved-games picker with the Save button of the options screen. */
    Intent openPicker() {
        cloudOptions(a).findViewById(R.id.Save_button).performClick();
        settle();
        // Returns the picker page the Save button started, for the test to answer.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    void saveToANewSlot() {
        // Answers the picker with the new-snapshot flag, as when the user picks a new save.
        reply(a, openPicker(), Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
    }

    @Test
    public void signInAndSaveToANewSlotFromThePicker() throws Exception {
        signIn(a);
        newGame(a);
        saveToANewSlot();

        SnapshotMetadata meta = ((SnapshotsClient.DataOrConflict<Snapshot>) result(cloud(a).open("Save_1", false, -1))).getData().getMetadata();
        // The first new save is named Save_1, and its description opens with that name on its own
        // line.
        assertTrue(meta.getDescription().startsWith("Save_1\n"));
        assertEquals(deal(a), deal(a, contents(a, "Save_1")));
        // a second new save takes the next free name
        saveToANewSlot();
        assertEquals(0, contents(a, "Save_2")[0]);

        // the account is kept: the next start is signed in without asking
        MainActivity again = TestHost.start();
        settle();
        assertTrue(again.savedGames.isSignedIn());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void aChosenSaveIsLoadedIntoTheRunningGameAndTheAutosaveBackedUp() throws Exception {
        signIn(a);
        newGame(a);
        String first = deal(a);
        saveToANewSlot();
        newGame(a);
        assertNotEquals(first, deal(a));
        Intent picker = openPicker();
        // The autosave before the load, kept to compare with the backup slot.
        byte[] autosave = contents(a, "Autosave_1");
        ArrayList<SnapshotMetadata> shown = picker.getParcelableArrayListExtra("snapshots");
        for (SnapshotMetadata meta : shown) {
            // Only the metadata of Save_1, from the list the picker was given, is answered.
            if (meta.getUniqueName().equals("Save_1")) reply(a, picker, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", meta));
        }

        assertEquals(first, deal(a));
        // Loading moved the old autosave to Autosave_2 and wrote the loaded game to Autosave_1,
        // with a toast naming the backup slot.
        assertArrayEquals(autosave, contents(a, "Autosave_2"));
        assertEquals(first, deal(a, contents(a, "Autosave_1")));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.saved_to_slot, "Autosave_2")));
    }

    @Test
    public void aMoveIsAutosavedAndSavesRotateThroughTheOldestSlot() throws Exception {
        signIn(a);
        newGame(a);
        // Moves the top card of pile 1 to pile 15.
        a.gameController.moveCards(1, a.gameController.getGame().getPile(1).getCount() - 1, 15);
        pause(a);
        assertEquals(1, a.gameController.getGame().getPile(15).getCount());
        // The pause wrote the moved game to Autosave_1.
        assertEquals(deal(a), deal(a, contents(a, "Autosave_1")));

        // saveNow picks slots 3, 4 and 5, then wraps back to 3 and 4, and never picks Autosave_1
        // or Autosave_2 in this run.
        for (String slot : new String[] { "Autosave_3", "Autosave_4", "Autosave_5", "Autosave_3", "Autosave_4" }) {
            a.savedGames.saveNow();
            settle();
            assertEquals(a.getString(R.string.saved_to_slot, slot), ShadowToast.getTextOfLatestToast());
            Thread.sleep(2); // the next save is younger
        }
    }

    @Test
    public void aSaveFromANewerVersionIsNotLoaded() {
        signIn(a);
        newGame(a);
        String before = deal(a);
        byte[] newer = new byte[20];
        newer[3] = 1; // format version 1
        writeAsAnotherDevice(a, "Save_9", newer);
        // The 20-byte save is loaded by name rather than through the picker.
        a.savedGames.loadSnapshotByName("Save_9");
        settle();
        // The running game is kept, and a dialog reports the newer format.
        assertEquals(before, deal(a));
        assertEquals(a.getString(R.string.saved_newer_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCancelledSignInIsNotAskedAgainUntilTheUserSignsIn() {
        // Cancels the sign-in page that the app opened at the start.
        answer(a, Activity.RESULT_CANCELED, null);
        assertFalse(a.savedGames.isSignedIn());
        // After a cancel, checkSignIn starts no page.
        a.savedGames.checkSignIn();
        settle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // the sign-in button asks again; sign-out forgets the account
        a.savedGames.signIn();
        settle();
        signIn(a);
        a.savedGames.signOut();
        settle();
        assertFalse(a.savedGames.isSignedIn());
    }
}
