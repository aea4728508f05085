/*
 * Fixed-size list of moves. add past the capacity throws ArrayIndexOutOfBoundsException, and clear
 * only resets the size, so later adds overwrite the old slots.
 */
package solitaire.model;

/**
 * A list of moves with a fixed capacity.
 */
public class MoveList {
	private final Move[] moves;
	private int size;

	public MoveList(int capacity) {
		moves = new Move[capacity];
	}

	public void add(Move move) {
		moves[size++] = move;
	}

	public Move get(int i) {
		return moves[i];
	}

	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}
}
