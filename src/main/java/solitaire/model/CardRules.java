/*
 * Runs FreeCell on the 16 piles made by createPiles. newDeal shuffles and deals the columns,
 * startHints and nextHint walk a ranked list of moves, findAutoMove and canAutoFinish drive cards
 * to the foundations, and readState and writeState serialise the piles, history and elapsed time.
 * chooseMove is the shared ranking, and startHints and noMovesLeft call findMovesForAllPiles
 * before reading each pile's moves.
 */
package solitaire.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import com.karmangames.freecell.R;

import app.freecell.screen.Settings;

/**
 * FreeCell: columns 0..7, foundations 8..11 and free cells 12..15.
 */
public class CardRules extends SolitaireGame {
	/** The guided deal of the first game: its stages play moves from piles 0, 2, 2 and a free cell. */
	private static final int[] TUTORIAL_DEAL = {27, 37, 51, 39, 7, 4, 20, 17, 5, 25, 11, 32, 38, 8,
			24, 21, 41, 29, 47, 0, 33, 23, 9, 45, 19, 49, 34, 43, 14, 40, 16, 13, 1, 2, 35, 10, 44, 31,
			48, 36, 28, 30, 46, 3, 15, 42, 18, 22, 12, 26, 50, 6};

	/**
	 * True only during the first game's guided stages; advanceStage copies stageActive into it, so
	 * it clears when those stages end.
	 */
	public boolean tutorial;
	private boolean paused;

	public CardRules() {
		createPiles();
		// The three arrays hold one entry for each of the four guided stages.
		stageLimits = new int[] {1, 2, 3, 4};
		stagePattern = new int[] {0, 2, 2, 12};
		stageTextIds = new int[] {R.string.tutorial_columns, R.string.tutorial_free_cells,
				R.string.tutorial_foundations, R.string.tutorial_free_cell_back};
	}

	private void createPiles() {
		piles = new CardPile[16];
		for (int i = 0; i < 8; i++) {
			// Columns 0..3 are built for 7 cards and 4..7 for 6; i + 8 gives foundations 8..11 for
			// i under 4 and free cells 12..15 after that.
			piles[i] = new TableauPile(i, i < 4 ? 7 : 6, 52, 100);
			piles[i + 8] = i < 4 ? new FoundationPile(i + 8, 0, 13, 0) : new FreeCellPile(i + 8, 0, 1, 12);
		}
	}

	public static boolean isTableau(int pile) {
		return pile >= 0 && pile <= 7;
	}

	public static boolean isFoundation(int pile) {
		return pile >= 8 && pile <= 11;
	}

	public static boolean isFreeCell(int pile) {
		return pile >= 12 && pile <= 15;
	}

	/** Columns take a drop anywhere below their top card. */
	public static boolean isCompactPile(int pile) {
		return isTableau(pile);
	}

	/** Foundations stay in place while the columns are dealt. */
	public static boolean isFixedPile(int pile) {
		return isFoundation(pile);
	}

	public static boolean isHeldPile(int pile) {
		return isFreeCell(pile);
	}

	/**
	 * Deals 52 shuffled cards into the columns, 7 into each of the first four and 6 into the
	 * others. The first game ever gets the tutorial and its fixed deal.
	 */
	public void newDeal() {
		// The count is read before it grows, so only the deal made while gamesPlayed is 0 is the
		// tutorial, and every deal raises the count.
		tutorial = Settings.gamesPlayed++ == 0;
		stageActive = tutorial;
		stageIndex = 0;
		lastStageLimit = 0;
		// The fixed deal is cloned so that shuffling never alters it.
		int[] deck = TUTORIAL_DEAL.clone();
		if (!tutorial) {
			Random random = new Random();
			// Each position, from the end backwards, swaps with a random position at or before it,
			// so every order of the 52 cards is equally likely.
			for (int i = deck.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int card = deck[i];
				deck[i] = deck[j];
				deck[j] = card;
			}
		}
		// Fresh piles empty the foundations and free cells of the previous game.
		createPiles();
		int dealt = 0;
		for (int i = 0; i < 8; i++) {
			int[] cards = new int[52];
			int count = i < 4 ? 7 : 6;
			// Columns 0..3 take deck cards 0..27 in runs of 7, and columns 4..7 take cards 28..51
			// in runs of 6.
			System.arraycopy(deck, dealt, cards, 0, count);
			dealt += count;
			piles[i].setCards(cards);
			piles[i].resetCount();
		}
		setMoveHistory(new ArrayList());
		setElapsedTime(0);
		hintMoves.clear();
		hintIndex = 0;
	}

	@Override
	public void advanceStage() {
		super.advanceStage();
		tutorial = stageActive;
	}

	// GameController's SHOWING_HINTS state shows the hint list that this builds.
	public void startHints() {
		hintMoves.clear();
		hintIndex = 0;
		findMovesForAllPiles();
		for (CardPile pile : piles) {
			Move move = chooseMove(pile, pile.getMoves());
			if (move != null) {
				hintMoves.add(move);
			}
		}
	}

	/** Steps to the next hint; false when the last one has been shown. */
	public boolean nextHint() {
		return advanceHint();
	}

	public boolean isInvalid(Move move) {
		return isPointlessMove(move) || isReverseOfLastMove(move);
	}

	/**
	 * The best valid move of a pile: to a foundation, then onto a card, then to an empty column,
	 * then to a free cell; more cards before fewer.
	 */
	public Move chooseMove(CardPile pile, MoveList moves) {
		Move best = null;
		int bestValue = -1;
		for (int i = 0; i < moves.size(); i++) {
			Move move = moves.get(i);
			int target = move.getTarget();
			// Moving 3 cards onto a column scores 2003 and beats 1 card to an empty column at
			// 1001; any foundation move scores over 3000.
			int value = move.getCardCount() + (isFoundation(target) ? 3000 : isFreeCell(target) ? 0
					: piles[target].getCount() > 0 ? 2000 : 1000);
			// Only a strictly higher value replaces the best, so among equal moves the first one
			// listed wins.
			if (value > bestValue && !isInvalid(move)) {
				best = move;
				bestValue = value;
			}
		}
		return best;
	}

	/** The next safe move to a foundation (CardPile.findPossibleMove), or null. */
	public Move findAutoMove(boolean findMoves, int pileIndex) {
		if (findMoves) {
			findMovesForAllPiles();
		}
		for (CardPile pile : piles) {
			// A negative pileIndex searches every pile; otherwise only that pile is searched, and
			// the first valid move in pile order is returned.
			if (pileIndex >= 0 && pile.getIndex() != pileIndex) {
				continue;
			}
			Move move = pile.findPossibleMove(piles);
			if (move != null && !isInvalid(move)) {
				return move;
			}
		}
		return null;
	}

	public boolean isSolved() {
		return countFoundationCards() == 52;
	}

	/** Every column is a run in order, so the cards can go to the foundations by themselves. */
	public boolean canAutoFinish() {
		for (int i = 0; i < 8; i++) {
			if (!piles[i].isSequenceComplete()) {
				return false;
			}
		}
		// A board that is already solved has nothing left to finish.
		return !isSolved();
	}

	/** No valid move is left on a board that is not solved. */
	public boolean noMovesLeft() {
		// Moves are found again so that chooseMove sees the board as it is now.
		findMovesForAllPiles();
		for (CardPile pile : piles) {
			if (chooseMove(pile, pile.getMoves()) != null) {
				return false;
			}
		}
		return !isSolved();
	}

	public int getPoints() {
		return countFoundationCards();
	}

	public void setPaused(boolean paused_) {
		paused = paused_;
	}

	/** Reads the piles, the move history and the elapsed time in writeState's order. */
	public void readState(DataInputStream input) throws Exception {
		for (CardPile pile : piles) {
			pile.readState(input);
		}
		ArrayList history = new ArrayList();
		// The history starts with its move count, so a count of 0 reads no moves.
		for (int i = input.readInt(); i > 0; i--) {
			Move move = new Move();
			// The four ints arrive in writeState's order: card count, source, target and source
			// count.
			move.set(input.readInt(), input.readInt(), input.readInt(), input.readInt());
			history.add(move);
		}
		setMoveHistory(history);
		setElapsedTime(input.readLong());
	}

	public void writeState(DataOutputStream output) throws IOException {
		for (CardPile pile : piles) {
			pile.writeState(output);
		}
		ArrayList history = getMoveHistory();
		output.writeInt(history.size());
		for (Object o : history) {
			Move move = (Move) o;
			output.writeInt(move.getCardCount());
			output.writeInt(move.getSource());
			output.writeInt(move.getTarget());
			output.writeInt(move.getSourceCount());
		}
		output.writeLong(getElapsedTime());
	}
}
