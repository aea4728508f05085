package solitaire.model;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import app.board.MessageSink;
import com.karmangames.freecell.R;
import app.freecell.screen.GameScreen;

/**
 * This class is meant to contain general logic for games.
 *
 */
public abstract class SolitaireGame {
	public boolean stageActive = false;
	public int stageIndex = 0;
	public int lastStageLimit = 0;
	
	/**
	 * Array which defines when the current stage ends based on the number
	 * of moves performed in the game.
	 */
	protected int[] stageLimits;
	
	/**
	 * Array which maps the stageLimits to the texts of the different stages.
	 */
	protected int[] stageTextIds;
	
	/**
	 * Values indexed by the move count while the current stage limit has
	 * not been reached.
	 */
	protected int[] stagePattern;
	
	/**
	 * Array of all piles in the current game
	 */
	protected CardPile[] piles;
	
	/**
	 * List of all moves applied to the game
	 */
	private ArrayList moveHistory;
	
	/**
	 * Index of the current hint in hintMoves.
	 */
	int hintIndex;
	
	/**
	 * The listener controlling the game being played
	 */
	protected GameScreen listener;
	
	/**
	 * The moves offered as hints
	 */
	ArrayList hintMoves;
	
	private long elapsedTime;

	private boolean hintsStale;
	
	public SolitaireGame() {
		setMoveHistory(new ArrayList());
		
		// hints
		hintMoves = new ArrayList();
	}
	
	public static String formatElapsed(long elapsedMS) {
		long elapsed = elapsedMS / 1000;
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			nf.setMinimumIntegerDigits(2);
			// Example: 125000 ms is 125 s, shown as "2:05". Minutes are not wrapped, so three
			// hours shows "180:00".
			return String.format("%d:%s", elapsed / 60, nf.format(elapsed % 60));
		} catch (Throwable t) {
			return String.format("%d:%02d", elapsed / 60, elapsed % 60);
		}
	}	
		
	/**
	 * Advances to the next stage of the game. After the last stage the
	 * stages are switched off.
	 */
	public void advanceStage() {
		stageIndex++;
		// Reaching the end switches stages off and rewinds the index. stageLimits must not be
		// empty here.
		if (stageIndex >= stageLimits.length) {
			// past the last stage: keep the last limit
			stageActive = false;
			stageIndex = 0;
			lastStageLimit = (stageLimits[stageLimits.length - 1]);
		}
	}
	
	/**
	 * Moves back to the previous stage of the game, if any.
	 */
	public void retreatStage() {
		if (stageIndex > 0) {
			stageIndex--;
		}
	}
	
	public boolean isPointlessMove(Move move) {
		// Null is reported as pointless so callers skip it.
		if (move == null) {
			// doesn't matter
			return true;
		}
			
		if ((CardRules.isFoundation(move.getSource()) && CardRules.isFoundation(move.getTarget())) ||
				(CardRules.isFreeCell(move.getSource()) && CardRules.isFreeCell(move.getTarget())) ||
				(CardRules.isTableau(move.getSource()) &&
				CardRules.isTableau(move.getTarget()))) {
			
			// a move between two piles of the same kind is circular
			// if it moves all cards of the source pile into an
			// empty pile
			CardPile target = piles[move.getTarget()];
			CardPile source = piles[move.getSource()];
			
			if (target.getCount() == 0) {
				// Empty, but only a pointless move if we
				// move everything back that we took off
				if (source.getCount() == move.getCardCount()) {
					// return true, this is definitely pointless
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Increments the elapsed time by the given delta
	 * @param delta
	 */
	public void addElapsedTime(long delta) {
		this.elapsedTime += delta;
	}
	/**
	 * Finds the moves for all cardpiles associated with this game.
	 */
	public void findMovesForAllPiles() {
		for (CardPile pile : piles) {
			pile.findMoves(piles);
		}
	}
	
	/**
	 * Finds the current hint for this game position
	 * @return
	 */
	public Move currentHint() {
		if (hintMoves != null && hintMoves.size() > 0) {
			if (hintIndex < hintMoves.size()) {
				return (Move) hintMoves.get(hintIndex);
			}
		}
		return null;
	}
	
	/**
	 * Applies the specified move to the current game
	 * 
	 * @param move
	 * @param recordMove
	 */
	public void applyMove(Move move, boolean recordMove, MessageSink sounds) {
		CardPile sourcePile = getPile(move.getSource());
		CardPile receivePile = getPile(move.getTarget());
		
		// Cards are appended in order, keeping the moved run intact on top.
		receivePile.transferCardsFrom(sourcePile, move.getCardCount(), false);
		
        if (moveHistory != null && recordMove) {
        	// History stores a new Move built from the given one, not the caller's object.
            moveHistory.add(new Move(move));
            setHintsStale(false);
            
            if (sounds != null) {
            	sounds.play(CardRules.isFoundation(move.getTarget()) ? R.raw.tsound10 : R.raw.disp_transit);
            }
        }
	}


	public int countFoundationCards() {
		int foundationCount = 0;
		for (CardPile pile : piles) {
			if (pile instanceof FoundationPile) {
				foundationCount += pile.getCount();
			}
		}
		return foundationCount;
	}

	public int getBaseScore() {
		return 0;
	}

	public int getMoveCount() {
		if (moveHistory != null) {
			return moveHistory.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * @return the listener
	 */
	public GameScreen getListener() {
		return listener;
	}

	/**
	 * To get a pile from the context of the game by it's known index
	 * @param i
	 * @return
	 */
	public CardPile getPile(int i) {
		for (CardPile pile : piles) {
			if (pile.getIndex() == i) {
				return pile;
			}
		}
		return null;
	}

	/**
	 * @return the piles
	 */
	public CardPile[] getPiles() {
		return piles;
	}

	/**
	 * @return the moveHistory
	 */
	public ArrayList getMoveHistory() {
		return moveHistory;
	}

	/**
	 * Example: 10 recorded moves with 3 to foundations give base + 27 - 7. Undone moves leave the
	 * history, so they stop counting.
	 */
	public int computeScore() {
		int score = 0;
		
		if (moveHistory != null) {
			score += getBaseScore();
			Iterator iterator = moveHistory.iterator();
			while (iterator.hasNext()) {
				Move move = (Move) iterator.next();
				score += scoreForMove(move);
			}
		} else {
			score = 0;
		}
		
		return score;
	}

	public int scoreForMove(Move move) {
		if (move == null) {
			return 0;
		}
		
		if (CardRules.isFoundation(move.getTarget())) {
			// we give them 9
			return 9;
		} else {
			return -1;
		}
	}

	public String getElapsedText() {
		return formatElapsed(elapsedTime);
	}

	/**
	 * @return the elapsedTime
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}

	public boolean isReverseOfLastMove(Move move) {
		if ((move != null) && (moveHistory != null) && (moveHistory.size() > 0)) {
			Move lastMove = (Move) moveHistory.get(moveHistory.size() - 1);
			if (lastMove.getSource() == move.getTarget() &&
					lastMove.getTarget() == move.getSource() &&
					lastMove.getCardCount() == move.getCardCount()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the hintsStale
	 */
	public boolean areHintsStale() {
		return hintsStale;
	}
	

	/**
	 * Undo the last move listed in the move history
	 */
	public void undoLastMove() {
		// The entry is dropped before the cards move back, so a later undo takes the move before
		// it.
		if (moveHistory != null && moveHistory.size() > 0 ) {
			Move lastMove = (Move) moveHistory.get(moveHistory.size()-1);
			// Remove this move
			moveHistory.remove(moveHistory.size()-1);
			CardPile sourcePile = getPile(lastMove.getTarget());//reverse!
			CardPile receivePile = getPile(lastMove.getSource());
			
			receivePile.transferCardsFrom(sourcePile, lastMove.getCardCount(), false);
			setHintsStale(true);
		}
	}

	/**
	 * Advances to the next hint
	 * @return true if there is another hint after this one
	 */
	public boolean advanceHint() {
		// The listener is asked before the index moves. Once hintIndex reaches the list size,
		// currentHint returns null.
		if (hintMoves != null) {
			if (hintMoves.size() > 0) {
				if (hintIndex < hintMoves.size()) {
					if (getListener() != null) {
						getListener().requestHint();
					}
					hintIndex += 1;
					if (hintIndex < hintMoves.size()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(GameScreen listener) {
		this.listener = listener;
	}

	/**
	 * @param moveHistory the moveHistory to set
	 */
	public void setMoveHistory(ArrayList moveHistory) {
		this.moveHistory = moveHistory;
	}

	/**
	 * @param elapsedTime the elapsedTime to set
	 */
	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Sets the hintsStale flag.
	 * @param hintsStale the hintsStale to set
	 */
	public void setHintsStale(boolean hintsStale) {
		this.hintsStale = hintsStale;
	}

	
	/**
	 * @return the text id of the current stage
	 */
	public int getStageTextId() {
		// stageIndex must be a valid index into stageTextIds.
		return stageTextIds[stageIndex];
	}
	
	/**
	 * Computes the stage value for the next move from the move count and
	 * the current stage.
	 * @return
	 */
	public int computeNextStage() {
		int mappedStage;
		// Below the current limit, stagePattern must have an entry for every move count under
		// stageLimits[stageIndex].
		if (getMoveCount() < stageLimits[stageIndex]) {
			mappedStage = stagePattern[getMoveCount()];
		} else {
			int lastValue;
			if (stageIndex > 0) {
				lastValue = stageLimits[stageIndex - 1];
			} else {
				lastValue = 0;
			}
			// Past the limit the result is the previous limit minus the move count, which is 0 or
			// below once that limit has been passed. Example: limits {10, 20}, stage 1 and 25
			// moves give -15.
			mappedStage = lastValue - getMoveCount();
		}
		
		if (CardRules.isFreeCell(mappedStage)) {
			/*
			 * Choose the first of the piles 12 to 15 which has cards
			 */
			for (int i = 12; i <= 15; i++) {
				CardPile pile = getPile(i);
				if (pile.getCount() > 0) {
					mappedStage = i;
					break;
				}
			}
		}
		
		return mappedStage;
	}
	
}
