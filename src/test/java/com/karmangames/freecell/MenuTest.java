/*
 * Robolectric tests, drawn with native graphics, that drive the main menu by real taps and check
 * where each item leads. tapItem opens the menu with a MENU command and waits five frames for it
 * to lay out. It then taps the centre of one item's rectangle and returns the fragment that now
 * fills R.id.screen. Other tests send UiCommand values straight to dispatch, press back or answer
 * the new-game dialog, then check the screen, the stats and the window.
 */
package com.karmangames.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.board.MenuBoardLayout;
import app.board.UiCommand;
import app.freecell.screen.GameScreen;
import app.freecell.screen.PrivacyPolicyFragment;
import app.freecell.screen.SettingsFragment;
import com.karmangames.freecell.common.StatsFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private Fragment tapItem(MainActivity activity, int item) {
        activity.dispatch(UiCommand.MENU);
        // Five frames let the menu become the runner's screen before its item geometry is read.
        TestHost.frames(5);
        MenuBoardLayout menu = (MenuBoardLayout) activity.runner.screen;
        // Aims at the item's centre: an item at x 100 with width 200 is tapped at x 200, well
        // inside its edges.
        TestHost.tap(activity, menu.getItemX(item) + menu.getItemWidth(item) / 2, menu.getItemY(item) + menu.getItemHeight(item) / 2);
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    @Test
    public void eachMenuItemOpensItsScreenOrDialog() {
        MainActivity activity = TestHost.start();
        // Item 1 starts a game, so a game is in progress before item 0 is tried.
        assertTrue(tapItem(activity, 1) instanceof GameScreen);
        assertTrue(activity.gameController.isPlaying());
        assertTrue(tapItem(activity, 0) instanceof GameScreen);
        assertTrue(tapItem(activity, 2) instanceof StatsFragment);
        assertTrue(tapItem(activity, 3) instanceof PrivacyPolicyFragment);
        assertTrue(tapItem(activity, 4) instanceof SettingsFragment);
        // Items 5, 6 and 9 lead to a dialog, a toast and another activity rather than a fragment,
        // so their effects are checked instead of the return value.
        tapItem(activity, 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tapItem(activity, 6);
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        tapItem(activity, 9);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.karmangames.hearts", store.getDataString());
    }

    @Test
    public void continueReturnsToTheGameInProgress() {
        MainActivity activity = TestHost.start();
        tapItem(activity, 1);
        TestHost.settle();
        // The count and pile 0's top card are recorded so continuing can be shown to keep the same
        // deal without counting a new game.
        int played = activity.stats.gamesPlayed;
        int top = activity.gameController.getGame().getPile(0).getTopCard();
        assertTrue(tapItem(activity, 0) instanceof GameScreen);
        assertEquals(played, activity.stats.gamesPlayed);
        assertEquals(top, activity.gameController.getGame().getPile(0).getTopCard());
    }

    @Test
    public void newGameAsksFirstWhileAGameIsInProgress() {
        MainActivity activity = TestHost.start();
        tapItem(activity, 1);
        TestHost.settle();
        int played = activity.stats.gamesPlayed;
        tapItem(activity, 1);
        // While a game runs, item 1 asks first, and the played count stays put until the dialog is
        // answered.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(played, activity.stats.gamesPlayed);
        ((android.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Accepting abandons the running game: it counts as played, and currentStreak is then -1.
        TestHost.frames(5);
        assertEquals(played + 1, activity.stats.gamesPlayed);
        assertEquals(-1, activity.stats.currentStreak);
        assertTrue(activity.runner.screen instanceof GameScreen);
    }

    @Test
    public void theBannerShowsUnderTheBoardOnlyOnTheGameScreen() {
        MainActivity activity = TestHost.start();
        // On the menu the banner layout is hidden.
        assertFalse(activity.uiLayout.isShown());
        GameScreen game = (GameScreen) tapItem(activity, 1);
        TestHost.settle();
        assertTrue(activity.uiLayout.isShown());
        View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's pixel height at the test width; the board must end above it, so a 100-pixel
        // banner would allow getBoardBottom at most 1180 of the 1280-pixel surface.
        int bannerHeight = activity.uiLayout.measure(TestHost.WIDTH).getHeightInPixels(activity);
        assertTrue(bannerHeight > 0);
        assertTrue(game.getBoardBottom() <= TestHost.HEIGHT - bannerHeight);
        // Leaving for the stats screen hides the layout and sets the banner to GONE, so it takes
        // no space.
        tapItem(activity, 2);
        assertFalse(activity.uiLayout.isShown());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void commandsChangeTheWindowAndTheDialogs() {
        MainActivity activity = TestHost.start();
        // Three commands turn on the keep-screen-on flag, the connecting view and a text dialog;
        // the second batch turns each one off and adds a toast.
        activity.dispatch(UiCommand.SET_FLAG_KEEP_SCREEN_ON);
        activity.dispatch(UiCommand.CONNECTING);
        activity.dispatch(UiCommand.DIALOG_TEXT, R.string.support_text);
        TestHost.frames(1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connecting).getVisibility());
        Dialog text = ShadowDialog.getLatestDialog();
        assertTrue(text.isShowing());
        activity.dispatch(UiCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
        activity.dispatch(UiCommand.REMOVE_CONNECTING);
        activity.dispatch(UiCommand.REMOVE_DIALOGS);
        activity.dispatch(UiCommand.SHOW_TOAST, "moved");
        TestHost.frames(1);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.GONE, activity.findViewById(R.id.connecting).getVisibility());
        assertFalse(text.isShowing());
        assertEquals("moved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesToTheScreensListenerAndLeavesFromTheMenu() {
        MainActivity activity = TestHost.start();
        assertNotNull(tapItem(activity, 3));
        // Back is sent as a down and up key pair; from the privacy screen it returns to the menu
        // without finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestHost.frames(5);
        assertTrue(activity.runner.screen instanceof MenuBoardLayout);
        assertFalse(activity.isFinishing());
        // On the menu itself, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
