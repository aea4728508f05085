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
import app.freecell.screen.Settings2;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	private static MainActivity newGame(int gamesPlayed) {
		MainActivity a = TestHost.start();
		Settings2.gamesPlayed = gamesPlayed;
		a.dispatch(UiCommand.DIALOG_ASK_NEW_GAME);
		TestHost.frames(30);
		return a;
	}

	@Test
	public void aDealIsPlayedUndoneAndWon() {
		Settings2.autoComplete = false;
		MainActivity a = newGame(1);
		GameController c = a.gameController;
		CardRules game = c.getGame();
		assertTrue(a.runner.screen instanceof GameScreen);
		assertEquals(1, c.gameState);
		c.autoMoveFromPile(0); // a tap on column 0
		assertEquals(1, game.getMoveCount());
		c.moveCards(1, game.getPile(1).getCount() - 1, 15); // its top card dragged to a free cell
		assertEquals(2, game.getMoveCount());
		assertEquals(1, game.getPile(15).getCount());
		c.dealStep(); // undo
		assertEquals(1, game.getMoveCount());
		assertEquals(0, game.getPile(15).getCount());

		// three cards dragged onto a jack while every free cell is taken: the limit is told
		lay(game, new int[] {S + 9, H + 8, C + 7}, new int[] {D + 10}, new int[] {S + 12},
				new int[] {H + 12}, new int[] {D + 12}, new int[] {C + 12}, new int[] {D + 4},
				new int[] {H + 4}, new int[0], new int[0], new int[0], new int[0], new int[] {D + 1},
				new int[] {S + 1}, new int[] {H + 2}, new int[] {C + 2});
		c.moveCards(0, 0, 1);
		TestHost.frames(1);
		assertEquals(1, game.getMoveCount());
		assertNotNull(ShadowToast.getLatestToast());

		Settings2.autoComplete = true;
		lay(game, new int[] {H + 12, H + 11}, new int[] {C + 12}, new int[] {D + 12}, new int[] {S + 12},
				new int[0], new int[0], new int[0], new int[0],
				suit(H, 11), suit(C, 12), suit(D, 12), suit(S, 12));
		c.autoMoveFromPile(0); // the queen of hearts goes up, the kings follow by themselves
		TestHost.frames(80);
		assertTrue(game.isSolved());
		assertEquals(3, c.gameState);
		assertEquals(1, a.stats.gamesWon);
	}

	@Test
	public void theFirstGameEverGuidesThroughItsStages() {
		MainActivity a = newGame(0);
		CardRules game = a.gameController.getGame();
		assertTrue(game.stageActive);
		for (int stage = 0; stage < 4; stage++)
			a.gameController.finishTutorial(); // the OK button
		assertFalse(game.tutorial || game.stageActive);
		assertEquals(4, game.getMoveCount());
		assertEquals(H, game.getPile(8).getTopCard());
		assertEquals(D + 7, game.getPile(2).getTopCard()); // back from its free cell
	}
}
