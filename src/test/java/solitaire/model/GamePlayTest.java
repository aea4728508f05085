/*
 * Robolectric tests that play through GameController and GameScreen on a running activity. newGame
 * sets the games-played count and autoComplete before asking for a new game, which decides between
 * the guided first deal and a normal one. Boards are then rebuilt with lay from CardRulesTest.
 * Moves are made by controller calls, by touch drags and taps aimed via the screen's card slots,
 * and by dialog buttons, and the tests check move counts, piles, toasts, game state and stats.
 */
package solitaire.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static solitaire.model.CardRulesTest.C;
import static solitaire.model.CardRulesTest.D;
import static solitaire.model.CardRulesTest.H;
import static solitaire.model.CardRulesTest.S;
import static solitaire.model.CardRulesTest.lay;
import static solitaire.model.CardRulesTest.suit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.TestHost;

import app.board.UiCommand;
import app.freecell.screen.GameController;
import app.freecell.screen.GameScreen;
import app.freecell.screen.Settings;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	private static MainActivity newGame(int gamesPlayed) {
		MainActivity a = TestHost.start();
		// Set before the new game so the deal sees the chosen count; 0 gives the guided game.
		Settings.gamesPlayed = gamesPlayed;
		Settings.autoComplete = false; // no automatic play unless a test asks for it
		a.dispatch(UiCommand.DIALOG_ASK_NEW_GAME);
		// 30 frames let the command be handled and the game screen appear.
		TestHost.frames(30);
		return a;
	}

	@Test
	public void aDealIsPlayedUndoneAndWon() {
		MainActivity a = newGame(1);
		GameController c = a.gameController;
		CardRules game = c.getGame();
		assertTrue(a.runner.screen instanceof GameScreen);
		assertEquals(1, c.gameState);
		c.autoMoveFromPile(0); // a tap on column 0
		assertEquals(1, game.getMoveCount());
		// moveCards takes the source pile, the index of the first card to move and the target
		// pile; count - 1 picks the top card alone.
		c.moveCards(1, game.getPile(1).getCount() - 1, 15); // its top card dragged to a free cell
		assertEquals(2, game.getMoveCount());
		assertEquals(1, game.getPile(15).getCount());
		// Undo takes back only the last move, emptying the free cell again.
		c.undoMove();
		assertEquals(1, game.getMoveCount());
		assertEquals(0, game.getPile(15).getCount());

		// three cards dragged onto a jack while every free cell is taken: the limit is told
		lay(game, new int[] {S + 9, H + 8, C + 7}, new int[] {D + 10}, new int[] {S + 12},
				new int[] {H + 12}, new int[] {D + 12}, new int[] {C + 12}, new int[] {D + 4},
				new int[] {H + 4}, new int[0], new int[0], new int[0], new int[0], new int[] {D + 1},
				new int[] {S + 1}, new int[] {H + 2}, new int[] {C + 2});
		// Index 0 is the bottom card, so all three cards are asked to move; the refusal leaves the
		// move count at 1.
		c.moveCards(0, 0, 1);
		TestHost.frames(1);
		assertEquals(1, game.getMoveCount());
		assertNotNull(ShadowToast.getLatestToast());

		Settings.autoComplete = true;
		// Hearts are up to the jack and the other suits up to the queen; column 0 holds the king
		// and queen of hearts, and columns 1 to 3 hold the other kings.
		lay(game, new int[] {H + 12, H + 11}, new int[] {C + 12}, new int[] {D + 12}, new int[] {S + 12},
				new int[0], new int[0], new int[0], new int[0],
				suit(H, 11), suit(C, 12), suit(D, 12), suit(S, 12));
		c.autoMoveFromPile(0); // the queen of hearts goes up, the kings follow by themselves
		// 80 frames give the automatic moves time to play out.
		TestHost.frames(80);
		assertTrue(game.isSolved());
		assertEquals(3, c.gameState);
		// The win is recorded once in the stats.
		assertEquals(1, a.stats.gamesWon);
	}

	private static int[] slotOf(GameScreen screen, int card) throws Exception {
		// cardSlots is private, so reflection reads it; each slot holds card, x and y.
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField("cardSlots");
		field.setAccessible(true);
		// 10 pixels are added to land inside the card rather than on its corner; a card that is
		// not in the slots gives null.
		for (int[] slot : (int[][]) field.get(screen))
			if (slot[0] == card)
				return new int[] {slot[1] + 10, slot[2] + 10};
		return null;
	}

	@Test
	public void aPlayerDragsAndTapsCardsOnTheScreen() throws Exception {
		MainActivity a = newGame(1);
		CardRules game = a.gameController.getGame();
		lay(game, new int[] {D + 5, S + 8}, new int[] {C + 4, H + 9}, new int[] {D + 7, C + 2},
				new int[] {S + 12}, new int[] {H + 12}, new int[] {D + 12}, new int[] {C + 12}, new int[] {S + 11});
		GameScreen screen = (GameScreen) a.runner.screen;
		// needsLayout makes the screen lay out the board just built, so the slots match it.
		screen.needsLayout = true;
		TestHost.settle();
		assertEquals(0, screen.distanceBetween(0, 0));
		int[] nine = slotOf(screen, S + 8), ten = slotOf(screen, H + 9);
		// Dropping 20 pixels below the ten's slot point aims at the ten itself.
		TestHost.drag(a, nine[0], nine[1], ten[0], ten[1] + 20); // the nine of spades onto the ten of hearts
		assertEquals(S + 8, game.getPile(1).getTopCard());
		TestHost.settle();
		int[] three = slotOf(screen, C + 2);
		// Columns 3 to 7 are topped by kings and a queen and no column is empty, so the tap sends
		// the 3 of clubs to free cell 12.
		TestHost.tap(a, three[0], three[1]); // the three of clubs has nowhere to go but a free cell
		assertEquals(C + 2, game.getPile(12).getTopCard());
		// Two moves: the drag and the tap.
		assertEquals(2, game.getMoveCount());
	}

	private static void click(MainActivity a, int button) {
		((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG"))
				.getDialog().findViewById(button).performClick();
		// Five frames let the click's result show before the caller checks it.
		TestHost.frames(5);
	}

	@Test
	public void aBoardThatCanFinishAsksThenPlaysItselfOutToTheGameOverDialog() {
		MainActivity a = newGame(1);
		GameController c = a.gameController;
		// Hearts up to the jack and the other suits up to the queen are on the foundations; the
		// queen of hearts tops column 0 over the king of clubs, so the board can finish.
		lay(c.getGame(), new int[] {C + 12, H + 11}, new int[] {H + 12}, new int[] {D + 12}, new int[] {S + 12},
				new int[0], new int[0], new int[0], new int[0],
				suit(H, 11), suit(C, 12), suit(D, 12), suit(S, 12));
		c.scheduleNext(true, false, false);
		TestHost.settle();
		android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Accepting the offer lets the game play itself out over the next 100 frames.
		ask.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
		TestHost.frames(100);
		assertTrue(c.getGame().isSolved());
		assertEquals(3, c.gameState);
		// Again replays the same board: no moves, and the queen of hearts back on column 0.
		click(a, com.karmangames.freecell.R.id.btnAgain);
		assertEquals(1, c.gameState);
		assertEquals(0, c.getGame().getMoveCount());
		assertEquals(H + 11, c.getGame().getPile(0).getTopCard());
		// The game-over dialog is raised again directly so that its menu button can be tested.
		a.dispatch(UiCommand.DIALOG_GAME_OVER);
		TestHost.frames(5);
		click(a, com.karmangames.freecell.R.id.btnMenu);
		assertTrue(a.runner.screen instanceof app.board.MenuBoardLayout);
	}

	@Test
	public void theFirstGameEverGuidesThroughItsStages() {
		MainActivity a = newGame(0);
		CardRules game = a.gameController.getGame();
		assertTrue(game.stageActive);
		for (int stage = 0; stage < 4; stage++)
			a.gameController.finishTutorialStage(); // the OK button
		assertFalse(game.tutorial || game.stageActive);
		assertEquals(4, game.getMoveCount());
		// The ace of hearts ends on foundation 8.
		assertEquals(H, game.getPile(8).getTopCard());
		assertEquals(D + 7, game.getPile(2).getTopCard()); // back from its free cell
	}
}
