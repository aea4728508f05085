/*
 * Robolectric tests of the options, statistics and help screens. They drive the activity through
 * UiCommand dispatches and view clicks. They then check the static Settings fields, the rendered
 * views, the saved files and what survives a full activity restart. idle advances the main looper
 * by 100 ms, so fragment changes and spinner callbacks run before each check.
 */
package app.freecell.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.model.CardRulesTest.C;
import static solitaire.model.CardRulesTest.D;
import static solitaire.model.CardRulesTest.H;
import static solitaire.model.CardRulesTest.S;
import static solitaire.model.CardRulesTest.lay;
import static solitaire.model.CardRulesTest.suit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.board.MenuBoardLayout;
import app.board.UiCommand;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.common.StatsView;
import com.karmangames.freecell.utils.BoardSizes;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import solitaire.model.CardRules;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Fragment shown(MainActivity a, Class<?> type) {
        // Returns the first attached fragment of the class, and fails the test when none is shown.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void optionsChangedByTheUserAreInForceAfterARestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.dispatch(UiCommand.SETTINGS);
        idle();
        SettingsFragment f = (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag("Settings");
        View root = f.getView();

        View body = root.findViewById(R.id.gameplay_settings);
        // The gameplay section starts collapsed, and clicking its header expands it.
        assertEquals(View.GONE, body.getVisibility());
        root.findViewById(R.id.gameplay_section).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        ((Spinner) root.findViewById(R.id.auto_complete)).setSelection(1);
        idle();
        // After idling, spinner position 1 has turned autoComplete off.
        assertFalse(Settings.autoComplete);

        root.findViewById(R.id.theme_section).performClick();
        GridView grid = root.findViewById(R.id.card_width);
        // The grid has one cell per preset background plus two more, which the later test uses for
        // a colour and an image.
        assertEquals(BoardSizes.backgrounds.length + 2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(BoardSizes.backgrounds[0], Settings.background);
        // The chosen cell shows the selection mark asserted here.
        assertEquals("\u2713", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());

        // The fragment handles back and returns true before the activity is torn down.
        assertTrue(f.onBackPressed());
        idle();
        c.pause().stop().destroy();

        // A fresh activity must still show both options.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Settings.autoComplete);
        assertEquals(BoardSizes.backgrounds[0], Settings.background);
    }

    private static boolean statusBarShown(MainActivity a) {
        // Reads status bar visibility from the root window insets of the decor view.
        return ViewCompat.getRootWindowInsets(a.getWindow().getDecorView()).isVisible(WindowInsetsCompat.Type.statusBars());
    }

    @Test
    public void theMenuShowsTheStatusBarAsTheOptionsSayAfterARestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The first start shows the status bar.
        assertTrue(statusBarShown(c.get()));
        c.get().dispatch(UiCommand.SETTINGS);
        idle();
        ((Spinner) c.get().findViewById(R.id.status_bar_shown)).setSelection(1);
        idle();
        // The activity is torn down after position 1 of status_bar_shown is chosen, and the next
        // start must follow that choice.
        c.pause().stop().destroy();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // After the restart the menu screen is up and the bar stays hidden, as the option says.
        assertTrue(a.runner.screen instanceof MenuBoardLayout);
        assertFalse(statusBarShown(a));
    }

    @Test
    public void theLastBackgroundCellsPickAColourAndAnImage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.dispatch(UiCommand.SETTINGS);
        idle();
        GridView grid = a.findViewById(R.id.card_width);

        // Cell backgrounds.length is the first cell past the presets, and it opens a dialog of
        // sliders.
        grid.performItemClick(null, BoardSizes.backgrounds.length, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup sliders = (ViewGroup) shadowOf(dialog).getView();
        ((SeekBar) sliders.getChildAt(1)).setProgress(0x20);
        ((SeekBar) sliders.getChildAt(2)).setProgress(0x40);
        ((SeekBar) sliders.getChildAt(3)).setProgress(0x60);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Children 1 to 3 of the dialog view give the high, middle and low byte, so 0x20, 0x40 and
        // 0x60 pack into 0x204060.
        assertEquals(0x204060, Settings.background);

        // The last cell starts an image picker for a result.
        grid.performItemClick(null, BoardSizes.backgrounds.length + 1, 0);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1021, picker.requestCode);
        File image = new File(a.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The picked file is handed back as the data URI of the result.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A picked image gives a negative background, and its three bytes are copied to both
        // stored background files.
        assertTrue(Settings.background < 0);
        assertEquals(3, a.cardRenderer.readFile("portrate_bg_saved").length);
        assertEquals(3, a.cardRenderer.readFile("landscape_bg_saved").length);
    }

    private static String row(StatsView stats, String label) {
        // Skips null rows and returns the second column of the row whose first column is the
        // label.
        for (String[] row : stats.summary)
            if (row != null && row[0].equals(label))
                return row[1];
        throw new AssertionError(label + " not shown");
    }

    @Test
    public void statisticsShowAFinishedGame() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameController c = a.gameController;
        c.startNewLevel(false);
        CardRules game = c.getGame();
        c.moveCards(1, game.getPile(1).getCount() - 1, 15); // to a free cell: score -1
        // lay leaves pile 0 with only H + 12 and the other seven columns empty, while the
        // foundations hold 12 + 13 + 13 + 13 = 51 cards.
        lay(game, new int[] {H + 12}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                suit(H, 12), suit(C, 13), suit(D, 13), suit(S, 13));
        c.moveCards(0, 0, 8); // the last king goes up: score +9
        // Marking the game won makes it count in the won-games rows.
        c.setState(GameController.YOU_WIN);
        a.dispatch(UiCommand.STATS);
        idle();

        StatsView stats = a.findViewById(R.id.about_page);
        assertEquals("1", row(stats, "Games played"));
        assertEquals("100%", row(stats, "Games won"));
        assertEquals("In won games:", stats.summary[7][0]);
        // Two moves were made, the scores -1 and +9 sum to 8, and the last king brings the
        // foundations to 52.
        assertEquals("2", row(stats, "Average moves"));
        assertEquals("8", row(stats, "Average score"));
        assertEquals("52", row(stats, "Average cards on the foundations"));
        assertEquals("2", row(stats, "Fewest moves"));
        assertEquals("8", row(stats, "Best score"));
        // A positive height shows that the statistics view was laid out.
        assertTrue(stats.getHeight() > 0);
    }

    @Test
    public void helpShowsTheRulesAndThePrivacyLink() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.dispatch(UiCommand.HELP);
        idle();

        View v = shown(a, PrivacyPolicyFragment.class).getView();
        // Descends through first children until it reaches the text view that holds the help text.
        while (!(v instanceof TextView))
            v = ((android.view.ViewGroup) v).getChildAt(0);
        CharSequence text = ((TextView) v).getText();
        assertTrue(text.toString().startsWith("FreeCell rules"));
        assertTrue(text.toString().contains("Privacy policy"));
        // The first link span in the help text carries the policy address.
        URLSpan[] links = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://cardgames.example/solitaire-policy.html", links[0].getURL());
    }
}
