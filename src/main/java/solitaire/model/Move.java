/*
 * Plain record of one move: how many cards, the source and target pile indexes, and the source
 * pile's count when the move was found. set overwrites all four fields, so one object can be
 * reused.
 */
package solitaire.model;

/**
 * One move of cardCount cards from the source pile onto the target pile. sourceCount is the
 * source's card count when the move was found.
 */
public class Move {
	private int cardCount;
	private int source;
	private int target;
	private int sourceCount;

	public Move() {
	}

	/**
	 * Copies every field of the given move through set.
	 */
	public Move(Move move) {
		set(move.cardCount, move.source, move.target, move.sourceCount);
	}

	public void set(int cardCount_, int source_, int target_, int sourceCount_) {
		cardCount = cardCount_;
		source = source_;
		target = target_;
		sourceCount = sourceCount_;
	}

	public int getSource() {
		return source;
	}

	public int getTarget() {
		return target;
	}

	public int getCardCount() {
		return cardCount;
	}

	public int getSourceCount() {
		return sourceCount;
	}
}
