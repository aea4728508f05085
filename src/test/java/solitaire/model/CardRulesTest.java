/*
 * Plain JUnit tests of CardRules with no activity. lay and suit build exact boards from card
 * numbers (suit base plus rank), targets lists where a pile's moves can go, and save serializes
 * the state. The tests cover dealing, which moves each pile kind accepts, run limits, tap choices,
 * automatic foundation play, hints and self-finishing, and check that a saved game reads back byte
 * for byte. Pile indices here are 0 to 7 for columns, 8 to 11 for foundations and 12 to 15 for
 * free cells.
 */
package solitaire.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import app.freecell.screen.Settings;

public class CardRulesTest {
	// first card of each suit group; ranks count from 0 (ace) to 12 (king)
	public static final int H = 0, S = 13, D = 26, C = 39;

	/** Puts cards[i] (bottom card first) into pile i and empties the other piles. */
	public static void lay(CardRules game, int[]... cards) {
		for (CardPile pile : game.getPiles()) {
			pile.removeCards(pile.getCount());
			// Piles beyond the arrays given are left empty, so lay(game, x) clears every pile but
			// 0.
			int[] c = pile.getIndex() < cards.length ? cards[pile.getIndex()] : new int[0];
			// Cards are staged in a scratch TableauPile holding a 52-slot copy and then appended,
			// so each pile is filled through its own append path.
			TableauPile from = new TableauPile(-1, c.length, 52, 0);
			from.setCards(Arrays.copyOf(c, 52));
			from.resetCount();
			pile.appendCardsFrom(from, c.length, false);
		}
	}

	public static int[] suit(int suit, int count) {
		int[] cards = new int[count];
		// suit(H, 4) gives 0, 1, 2, 3: the ace to the four of hearts.
		for (int i = 0; i < count; i++)
			cards[i] = suit + i;
		return cards;
	}

	static Set<Integer> targets(CardRules game, int pile) {
		// findMoves must run first; getMoves only reports what it found.
		game.getPile(pile).findMoves(game.getPiles());
		// A TreeSet keeps targets sorted and drops repeats, so tests can compare whole sets.
		Set<Integer> targets = new TreeSet<>();
		MoveList moves = game.getPile(pile).getMoves();
		for (int i = 0; i < moves.size(); i++)
			targets.add(moves.get(i).getTarget());
		return targets;
	}

	static byte[] save(CardRules game) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.writeState(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void dealsTheWholeDeckIntoTheColumnsAndTheFirstGameIsTheGuidedOne() {
		// gamesPlayed 0 makes the next deal the guided game; each newDeal adds one, hence 2 after
		// two deals.
		Settings.gamesPlayed = 0;
		CardRules game = new CardRules();
		game.newDeal();
		assertTrue(game.tutorial && game.stageActive);
		assertEquals(8, game.getPile(1).getTopCard()); // the guided deal
		game.newDeal();
		assertFalse(game.tutorial || game.stageActive);
		assertEquals(2, Settings.gamesPlayed);
		Set<Integer> cards = new HashSet<>();
		for (CardPile pile : game.getPiles()) {
			int i = pile.getIndex();
			// Four columns of 7 and four of 6 make 52; every other pile starts empty.
			assertEquals(i < 4 ? 7 : i < 8 ? 6 : 0, pile.getCount());
			for (int k = 0; k < pile.getCount(); k++)
				cards.add(pile.getCards()[k]);
		}
		assertEquals(52, cards.size());
		assertTrue(cards.contains(0) && cards.contains(51));
	}

	@Test
	public void eachPileKindTakesOnlyWhatItsRulesAllow() {
		CardRules game = new CardRules();
		lay(game, new int[] {H + 12, C + 7}, new int[] {H + 8}, new int[] {S + 8}, new int[0],
				new int[] {H + 1}, new int[] {H + 10}, new int[] {S + 11}, new int[] {D + 3},
				new int[] {H}, new int[] {C}, new int[0], new int[0], new int[] {S + 9});
		// 8 of clubs: onto the red 9, not the black one; into the empty column or a free cell
		assertEquals(new TreeSet<>(Arrays.asList(1, 3, 13, 14, 15)), targets(game, 0));
		// 2 of hearts: onto the ace of hearts only, not the ace of clubs or an empty foundation
		assertEquals(new TreeSet<>(Arrays.asList(3, 8, 13, 14, 15)), targets(game, 4));
		// a free card goes onto a column (red jack, empty column), never to another free cell
		assertEquals(new TreeSet<>(Arrays.asList(3, 5)), targets(game, 12));
		assertEquals(new TreeSet<Integer>(), targets(game, 8));
		// Foundation 8 holds the ace of hearts and takes the 2 from pile 4, while foundation 9
		// holds the ace of clubs and takes none; empty free cell 13 takes one card, and occupied
		// cell 12 takes none.
		assertEquals(1, game.getPile(8).countMovableFrom(game.getPile(4)));
		assertEquals(0, game.getPile(9).countMovableFrom(game.getPile(4)));
		assertEquals(1, game.getPile(13).countMovableFrom(game.getPile(0)));
		assertEquals(0, game.getPile(12).countMovableFrom(game.getPile(0)));
	}

	@Test
	public void aRunMovesOnlyAsFarAsEmptyCellsAllow() {
		CardRules game = new CardRules();
		// The run 10 of spades, 9 of hearts, 8 of clubs fits on the jack of diamonds in pile 1,
		// but every free cell is full and no column is empty.
		lay(game, new int[] {S + 9, H + 8, C + 7}, new int[] {D + 10}, new int[] {S + 12},
				new int[] {H + 12}, new int[] {D + 12}, new int[] {C + 12}, new int[] {D + 4},
				new int[] {H + 4}, new int[0], new int[0], new int[0], new int[0], new int[] {D + 1},
				new int[] {S + 1}, new int[] {H + 2}, new int[] {C + 2});
		assertFalse(targets(game, 0).contains(1));
		// countMovableFrom still gives 3, so it measures the run that fits, not the free-cell
		// limit.
		assertEquals(3, game.getPile(1).countMovableFrom(game.getPile(0)));
		// Freeing two cells lets the whole three-card run move, and chooseMove then moves all 3.
		game.getPile(12).removeCards(1);
		game.getPile(13).removeCards(1);
		assertTrue(targets(game, 0).contains(1));
		assertEquals(3, game.chooseMove(game.getPile(0), game.getPile(0).getMoves()).getCardCount());
	}

	@Test
	public void tapsSkipPointlessMovesAndTheReverseOfTheLastMove() {
		CardRules game = new CardRules();
		// Pile 0 holds the 8 of clubs and pile 2 the king of spades; all other piles are empty.
		lay(game, new int[] {C + 7}, new int[0], new int[] {S + 12});
		game.findMovesForAllPiles();
		Move move = game.chooseMove(game.getPile(0), game.getPile(0).getMoves());
		assertEquals(12, move.getTarget()); // not the whole column into the empty one
		game.applyMove(move, true, null);
		game.findMovesForAllPiles();
		// From the free cell, the card's chosen move is column 1, not column 0 where it just came
		// from.
		assertEquals(1, game.chooseMove(game.getPile(12), game.getPile(12).getMoves()).getTarget());
	}

	@Test
	public void cardsGoToTheFoundationsByThemselvesOnlyWhenSafe() {
		CardRules game = new CardRules();
		// Foundation 8 holds the ace to 4 of hearts and foundation 9 the ace of clubs; foundations
		// 10 and 11 are empty.
		lay(game, new int[] {H + 4}, new int[] {S}, new int[] {C + 1}, new int[0], new int[0],
				new int[0], new int[0], new int[0], suit(H, 4), new int[] {C});
		Move move = game.findAutoMove(true, -1);
		// The ace of spades goes first, to the first empty foundation, 10.
		assertEquals(1, move.getSource());
		assertEquals(10, move.getTarget());
		game.applyMove(move, true, null);
		move = game.findAutoMove(true, -1);
		// Then the 2 of clubs joins its ace on foundation 9.
		assertEquals(2, move.getSource());
		assertEquals(9, move.getTarget());
		game.applyMove(move, true, null);
		// the 5 of hearts would run too far ahead of the black suits
		assertNull(game.findAutoMove(true, -1));
	}

	@Test
	public void hintsListEachPilesBestMoveInTurn() {
		CardRules game = new CardRules();
		// Two moves help: the 8 of clubs onto the 9 of hearts, and the 10 of spades in free cell
		// 15 onto the jack of diamonds in column 7.
		lay(game, new int[] {C + 7}, new int[] {H + 8}, new int[] {S + 12}, new int[] {H + 12},
				new int[] {D + 12}, new int[] {C + 12}, new int[] {D + 4}, new int[] {D + 10},
				new int[0], new int[0], new int[0], new int[0], new int[] {D + 1}, new int[] {S + 1},
				new int[] {H + 2}, new int[] {S + 9});
		// Hints go in order of source pile, so pile 0's move comes before pile 15's.
		game.startHints();
		assertEquals(0, game.currentHint().getSource());
		assertEquals(1, game.currentHint().getTarget());
		assertTrue(game.nextHint());
		assertEquals(15, game.currentHint().getSource());
		assertEquals(7, game.currentHint().getTarget());
		assertFalse(game.nextHint());
		assertNull(game.currentHint());
	}

	@Test
	public void aBoardOfOrderedRunsFinishesByItselfAndIsThenSolved() {
		CardRules game = new CardRules();
		// Foundations hold the ace to 10 of each suit; the columns hold the jacks, queens and
		// kings.
		lay(game, new int[] {S + 12, H + 11, C + 10}, new int[] {H + 12, C + 11, D + 10},
				new int[] {C + 12, D + 11, S + 10}, new int[] {D + 12, H + 10, S + 11}, new int[0],
				new int[0], new int[0], new int[0], suit(H, 10), suit(C, 10), suit(D, 10), suit(S, 10));
		// Column 3 has the queen of spades over the jack of hearts, a higher card covering a lower
		// one, so the board cannot finish itself.
		assertFalse(game.canAutoFinish());
		// Swapping those two cards makes every column descend towards its top, so now it can.
		lay(game, new int[] {S + 12, H + 11, C + 10}, new int[] {H + 12, C + 11, D + 10},
				new int[] {C + 12, D + 11, S + 10}, new int[] {D + 12, S + 11, H + 10}, new int[0],
				new int[0], new int[0], new int[0], suit(H, 10), suit(C, 10), suit(D, 10), suit(S, 10));
		assertTrue(game.canAutoFinish());
		for (Move move = game.findAutoMove(true, -1); move != null; move = game.findAutoMove(true, -1))
			game.applyMove(move, true, null);
		assertTrue(game.isSolved());
		assertFalse(game.canAutoFinish());
		// Three ranks times four suits make 12 moves to the foundations.
		assertEquals(12, game.getMoveCount());
	}

	@Test
	public void aGameInProgressReadsBackWithItsHistoryAndTime() throws Exception {
		Settings.gamesPlayed = 5;
		CardRules game = new CardRules();
		game.newDeal();
		for (int pile = 0; pile < 2; pile++) {
			game.findMovesForAllPiles();
			game.applyMove(game.chooseMove(game.getPile(pile), game.getPile(pile).getMoves()), true, null);
		}
		// 12345 is a recognisable elapsed time to find again after reading.
		game.addElapsedTime(12345);
		byte[] saved = save(game);
		CardRules copy = new CardRules();
		copy.readState(new DataInputStream(new ByteArrayInputStream(saved)));
		// Writing the read copy again must give the same bytes, so nothing is lost on a round
		// trip.
		assertArrayEquals(saved, save(copy));
		assertEquals(2, copy.getMoveCount());
		assertEquals(12345, copy.getElapsedTime());
		// Undoing on both must agree, which shows that the move history was read as well as the
		// board.
		game.undoLastMove();
		copy.undoLastMove();
		assertArrayEquals(save(game), save(copy));
	}
}
