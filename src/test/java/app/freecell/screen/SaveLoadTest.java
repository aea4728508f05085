/*
 * Robolectric tests of the save file s.dat. Some write settings, statistics and the running game
 * through settings.save, then restart or reload and compare. Others build the file by hand or cut
 * it short to check an older format, truncation and a leftover temp.dat.
 */
package app.freecell.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.karmangames.freecell.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private MainActivity a;

    @Before
    public void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void save() {
        // save writes s.dat, which the later tests read back and cut.
        a.settings.markChanged();
        a.settings.save();
    }

    private void write(String name, byte[] data) throws IOException {
        // Mode 0 is the private mode, and an existing file of that name is replaced.
        try (FileOutputStream out = a.openFileOutput(name, 0)) {
            out.write(data);
        }
    }

    private byte[] gameBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialises the running game so that two states can be compared byte for byte.
        a.gameController.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void settingsStatisticsAndTheGameInProgressSurviveARestart() throws IOException {
        a.gameController.startNewLevel(false);
        Settings.cardSpeed = 33;
        Settings.showTimer = false;
        Settings.navigationBarShown = true;
        a.stats.gamesWon = 2;
        byte[] game = gameBytes();
        save();

        // A new activity loads the save made above.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(33, Settings.cardSpeed);
        assertFalse(Settings.showTimer);
        assertTrue(Settings.navigationBarShown);
        assertEquals(2, a.stats.gamesWon);
        // This test never sets gamesPlayed, so the 1 is the game started by startNewLevel.
        assertEquals(1, a.stats.gamesPlayed);
        assertTrue(a.gameController.isPlaying());
        // The game in progress comes back with the same serialised state.
        assertArrayEquals(game, gameBytes());
    }

    @Test
    public void anOlderSaveReadsWithTheDefaultsOfLaterFields() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        // The fields go in the order the loader reads them: version 17, then the numbers and
        // flags, the statistics, and finally the game part ending in NOT_STARTED.
        s.writeInt(17);
        s.writeInt(5);
        s.writeInt(0x123456);
        s.writeInt(0);
        s.writeInt(111); // the two values that version 17 still held
        s.writeInt(222);
        s.writeInt(40);
        s.writeInt(60);
        s.writeBoolean(false);
        s.writeBoolean(true);
        s.writeBoolean(false);
        s.writeBoolean(true);
        // GameStats.writeFields writes the statistics in the layout the loader expects, here with
        // gamesPlayed 4.
        GameStats old = new GameStats(a);
        old.gamesPlayed = 4;
        old.writeFields(s);
        s.writeInt(0);
        s.writeByte(GameController.NOT_STARTED);
        write("s.dat", bytes.toByteArray());

        a.settings.load();
        // The values in the stream come back as written, and the flags include some that a
        // version-17 file leaves at their defaults.
        assertEquals(17, Settings.saveVersion);
        assertEquals(0x123456, Settings.background);
        assertEquals(40, Settings.cardSpeed);
        assertEquals(60, Settings.soundVolume);
        assertFalse(Settings.statusBarShown);
        assertFalse(Settings.autoComplete);
        assertFalse(Settings.dimUnmovableCards);
        assertTrue(Settings.showTimer);
        assertFalse(Settings.navigationBarShown);
        assertEquals(4, a.stats.gamesPlayed);
    }

    @Test
    public void aTruncatedSaveFallsBackToDefaults() throws IOException {
        a.gameController.startNewLevel(false);
        Settings.cardSpeed = 33;
        save();
        byte[] full = a.openFileInput("s.dat").readAllBytes();
        // Keeping only the first half leaves the file unreadable as a whole.
        write("s.dat", java.util.Arrays.copyOf(full, full.length / 2));

        a.settings.load();
        // Settings, statistics and the game all go back to their defaults: the 33 held in memory
        // is not kept, and no game is running.
        assertEquals(70, Settings.cardSpeed);
        assertEquals(0, a.stats.gamesPlayed);
        assertFalse(a.gameController.isPlaying());
    }

    @Test
    public void aTempFileCutShortLeavesTheMainSaveInForce() throws IOException {
        Settings.cardSpeed = 10;
        save();
        byte[] full = a.openFileInput("s.dat").readAllBytes();
        // A finished save leaves no temp.dat behind.
        assertFalse(a.getFileStreamPath("temp.dat").exists());
        write("temp.dat", java.util.Arrays.copyOf(full, full.length / 2));

        a.settings.load();
        // A failed read would give the default 70, as the truncation test shows, so 10 means s.dat
        // was used and the cut temp.dat was not.
        assertEquals(10, Settings.cardSpeed);
    }
}
