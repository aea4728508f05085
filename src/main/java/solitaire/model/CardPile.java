package solitaire.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.board.CanvasFragment;

/**
 * Base for one pile of cards held as ints. A card's rank is card % 13 (0 is an ace, 12 a king) and
 * its suit group is card / 13. A negative value means no card. Cards occupy cards[0..count-1],
 * with the top card at count-1.
 */
public abstract class CardPile {
	private int limit;
	private int count;
	protected MoveList moves;
	private int[] cards;
	private int index;
	private final int moveCapacity;
	
	public CardPile(int index_, int limit_, int cardCapacity, int moveCapacity_) {
		limit = limit_;
		index = index_;
		moveCapacity = moveCapacity_;
		cards = new int[cardCapacity];
		moves = new MoveList(moveCapacity_);
	}
	
	/**
	 * Used to determine whether a card is part of a run in the tableau area
	 * or not
	 * 
	 * @param c1
	 * @param c2
	 * @return true if c1 and c2 are part of a run, false otherwise
	 */
	public static boolean isRunStep(int c1, int c2) {
		if (c1 < 0) {
			return false;
		}
		if (c2 < 0) {
			// undefined gap cards go before runs
			return true;
		}
		
		// The arguments are swapped on purpose: c1 is the lower card and c2 the one lying on it.
		// For example, c1 = 9 (rank 9, group 0) and c2 = 21 (rank 8, group 1) make a step, because
		// 21 fits onto 9.
		return fitsOnto(c2, c1);
	}
	
	/**
	 * Indicates whether c1 can be placed on c2: an ace when c2 is empty,
	 * otherwise a card of the same suit that follows c2 in the sequence.
	 * 
	 * @param c1
	 * @param c2
	 * @return true if c1 is an ace on an empty place, or if both cards are
	 * in the same suit and c1 follows sequentially after c2, false otherwise
	 */
	public static boolean isSuitedSuccessor(int c1, int c2) {
		if (c1 < 0) {
			return false;
		}
		
		if (c2 < 0) {
			return isAce(c1);
		}
		
		// Example: c2 = 0 (an ace) and c1 = 1 give 1 == 0 + 1 in the same group. Nothing follows a
		// king, because rank 13 never occurs.
		return c1 % 13 == (c2 % 13) + 1 &&
			isSameSuit(c1, c2);
	}
	
	/**
	 * Indicates whether c1 can be placed on c2: c1 is one rank below c2
	 * and of the opposite colour. Aces never fit onto another card.
	 * 
	 * @param c1
	 * @param c2
	 * @return true, if c1 fits onto c2, false otherwise
	 */
	public static boolean fitsOnto(int c1, int c2) {
		if (c1 < 0) {
			return false;
		}
		
		// This is tested before the gap case, so an ace fits nowhere, not even into an empty pile.
		if (isAce(c1)) {
			// aces don't fit onto anything
			return false;
		}
		
		if (c2 < 0) {
			// gaps fit anywhere
			return true;
		}
		
		return c1 % 13 + 1 == c2 % 13 &&
			isOppositeColour(c1,c2);
	}
	
	public static boolean isAce(int c1) {
		return c1 % 13 == 0;
	}
	
	/**
	 * Indicates whether c1 and c2 are opposite colors. We divide by 13 to
	 * divide the cards by suit and then we test by taking the modulus of that
	 * by two. This works because the suits are contiguously stored in the card
	 * array and also switch color each time.
	 * 
	 * @param c1
	 * @param c2
	 * @return true, if both cards are opposite colors, false otherwise
	 */
	public static boolean isOppositeColour(int c1, int c2) {
		// The sum of the two groups is odd exactly when the groups differ in parity. For 9 and 21
		// it is 0 + 1 = 1, so the colours are opposite.
		return (c1 / 13 + c2 / 13) % 2 == 1;
	}
	
	/**
	 * Checks the card suits to make sure they're equal to each other
	 * @param c1
	 * @param c2
	 * @return true if both cards have the same suit
	 */
	public static boolean isSameSuit(int c1, int c2) {
		return c1 / 13 == c2 / 13;
	}
	
	public static boolean isKing(int c1) {
		return c1 % 13 == 12;
	}
	
	/**
	 * Checks whether c1 is one rank below c2 and of the opposite colour.
	 * 
	 * @param c1
	 * @param c2
	 * @return true if c1 and c2 are alternating cards, false otherwise
	 */
	public static boolean isAlternatingStep(int c1, int c2) {
		// This is the same test as fitsOnto, but without the negative and ace checks, so callers
		// must pass real cards.
		return c1 % 13 + 1 == c2 % 13 &&
				isOppositeColour(c1,c2);
	}

	/**
	 * Sets the cards for this pile directly.
	 * 
	 * @param cards_
	 */
	protected void setCards(int[] cards_) {
		// The given array itself is stored, so later writes to it by the caller show up in this
		// pile.
		cards = cards_;
	}

	/**
	 * Sets the count to the limit specified in the constructor for this
	 * pile.
	 */
	protected void resetCount() {
		count = limit;
	}

	/**
	 * Appends the specified top cards from the source pile to the current
	 * pile.
	 * 
	 * @param source, the pile to take the cards from
	 * @param cardCount, the number of cards to transfer
	 * @param top, true to insert the cards at the bottom of this pile's
	 * 		  array, false to append them at the end
	 */
	public void appendCardsFrom(CardPile source, int cardCount, boolean top) {
		// A count of zero or less, or a source with fewer cards than requested, leaves this pile
		// unchanged. No capacity check is made, so cards must have room for count + cardCount.
		if (cardCount <= 0) {
			return;
		}
		
		int[] c2 = source.getCards();
		int c2Count = source.getCount();
		
		if (c2Count < cardCount) {
			return;
		}
		
		// Each card is pushed in at index 0, so the moved block ends up reversed. Moving [A, B]
		// off the source gives [B, A, ...old cards].
		if (top) {
			for (int i = c2Count - cardCount; i < c2Count; i++) {
				// shift everything up by one
				for (int j = count; j > 0; j--) {
					cards[j] = cards[j-1];
				}
				cards[0] = c2[i];
				count++;
			}
		} else {
			// Appending keeps the source order, so the source's top card stays on top here.
			for (int i = c2Count - cardCount; i < c2Count; i++) {
				cards[count] = c2[i];
				count++;
			}
		}
		
	}
	
	/**
	 * Finds all possible moves for this pile and puts the moves into an
	 * internal data structure. This is a no-op for this base class and
	 * should be overriden by subclasses who will determine the moves available.
	 * @param context, the piles with possible targets.
	 */
	public void findMoves(CardPile[] context) {	}
	
	/**
	 * 
	 * @return the cards in this pile
	 */
	public int[] getCards() {
		return cards;
	}
	
	/**
	 * Determines the start of the run within the list of cards
	 * for this pile.
	 * @return the index of the first card of the run
	 */
	public int getRunStart() {
		return 0;
	}
	
	/**
	 * 
	 * @return number of cards in this cardpile
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * 
	 * @return the index of this cardpile
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * 
	 * @return the number of cards that can be moved from the target
	 */
	public int countMovableFrom(CardPile target) {
		return 0;
	}
	
	/**
	 * 
	 * @return the top card, or -1 if the pile is empty
	 */
	public int getTopCard() {
		// The -1 for an empty pile matches the "no card" value that isSuitedSuccessor and fitsOnto
		// accept.
		if (getCount() > 0) {
			return cards[getCount()-1];
		} else {
			return -1;
		}
	}
	
	/**
	 * 
	 * @return the moves available for this cardpile
	 */
	public MoveList getMoves() {
		return moves;
	}
	
	/**
	 * Even bin = red
	 * Odd bin = black
	 * @param card
	 * @return true if the card is red; false if black
	 */
	public boolean isRed(int card) {
		// A negative card gives -1 / 13 == 0, so it counts as red.
		return (card / 13) % 2 == 0;
	}
		
	/**
	 * Reads the state of the cardpile.
	 * @param input
	 * @throws Exception
	 */
	public void readState(DataInputStream input) throws Exception {
		// The read order must match writeState exactly: index, count, a 0, limit, a 0, the move
		// capacity, then the card array.
		index = input.readInt();
		count = input.readInt();
		input.readInt(); // unused, written as 0
		limit = input.readInt();
		input.readInt(); // unused, written as 0
		int MoveCap = input.readInt();
		
		cards = CanvasFragment.readIntArray(input);
		// Stored moves are not read back; only a new MoveList is built from the stored capacity.
		// The final moveCapacity field keeps its constructor value.
		moves = new MoveList(MoveCap);
	}
	
	/**
	 * Transfers the specified number of cards from the source, to here.
	 * @param source
	 * @param cardCount
	 * @param top
	 */
	public void transferCardsFrom(CardPile source, int cardCount,
			boolean top) {

		// do the append
		appendCardsFrom(source, cardCount, top);
		// remove them from there
		source.removeCards(cardCount);
	}
	
	/**
	 * Finds a hint for the current position in the game
	 * @return
	 */
	public Move findHint(CardPile[] piles) {
		return findPossibleMove(piles); 
	}
	
	/**
	 * Finds a hint for the current position in the game
	 * @return
	 */
	public Move findPossibleMove(CardPile[] piles) {
		// Look for a move to a foundation
		MoveList moves = this.getMoves();
		if (moves != null && moves.size() > 0) {
			// This count is the number of listed moves, not the pile's card count.
			int count = moves.size();
			for (int i = 0; i < count; i++) {
				Move move = moves.get(i);
				if (!CardRules.isFoundation(move.getTarget())) {
					continue;
				}
				
				// These hold the smallest card count among started foundations whose top card is
				// red or black. A colour with fewer than two started foundations is treated as 0
				// below.
				int minHeartNotMoved = -1;
				int minClubNotMoved = -1;
				
				int foundationCountOfTarget = -1;
				int foundationTopSuitCard = -1;
				int runTopSuitCard = -1;
				
				// Only use the red minimum if at least 2 red foundations have cards
				// Similarly for black cards
				int blackCount = 0;
				int redCount = 0;
				for(CardPile pile : piles) {
					if (pile instanceof FoundationPile) {
						if (pile.getCount() > 0) {
							if (isRed(pile.getTopCard())) {
								// red
								if (minHeartNotMoved < 0) {
									minHeartNotMoved = pile.getCount();
								} else {
									minHeartNotMoved =Math.min(minHeartNotMoved, pile.getCount());
								}
								redCount++;
							} else {
								// black
								if (minClubNotMoved < 0) {
									minClubNotMoved = pile.getCount();
								} else {
									minClubNotMoved =Math.min(minClubNotMoved, pile.getCount());
								}
								blackCount++;
							}
						}
						if (pile.getIndex() == move.getTarget()) {
							foundationCountOfTarget = pile.getCount();
							foundationTopSuitCard = pile.getTopCard();
						}
					}
					if (pile.getIndex() == move.getSource()) {
						runTopSuitCard = pile.getTopCard();
					}
				}
				
				
				if (blackCount < 2) {
					minClubNotMoved = 0;
				}
				if (redCount < 2) {
					minHeartNotMoved = 0;
				}
				
				if (minHeartNotMoved < 0 || minClubNotMoved < 0) {
					return move;
				}
				
				// A target that is not a FoundationPile in piles is skipped.
				if (foundationCountOfTarget < 0) {
					continue;
				}
				
				int maxRel = Math.min(minHeartNotMoved, minClubNotMoved);
				
				// A move is taken at once when the source's top rank equals the lowest count on
				// the other colour. Example: black minimum 3 and a red source top of rank 3
				// returns this move.
				if (runTopSuitCard >= 0) {
					int runTopValue = runTopSuitCard % 13;
					if (isRed(runTopSuitCard)) {
						if (minClubNotMoved > 0 && runTopValue == minClubNotMoved) {
							return move;
						}
					} else {
						if (minHeartNotMoved > 0 && runTopValue == minHeartNotMoved) {
							return move;
						}
					}
				}
				
				
				// Skip this move if the target foundation would get too far
				// ahead of the lowest foundations
				boolean targetRed = isRed(foundationTopSuitCard);
				int base = 1;
				// The allowed lead grows by one when the other colour's minimum is exactly one
				// above maxRel. Example: red minimum 2, black minimum 3 and a red target give
				// maxRel 2, base 1 and a limit of 5, so a target holding 4 cards is accepted and
				// one holding 5 is skipped.
				if (targetRed ? maxRel + 1 != minClubNotMoved : maxRel + 1 != minHeartNotMoved) {
					base = 0;
				}
				if ((foundationCountOfTarget + 1) > (maxRel + 2 + base)) {
					continue;
				}
				
				return move;
			}
		}
		return null;
	}

	/**
	 * Moves one card from the source into this pile while the pile is below
	 * its limit.
	 * 
	 * @param source
	 * @param reset, whether to reset the current count first
	 * @return whether this operation completed and the caller can therefore
	 * 	return now
	 */
	public boolean drawCard(CardPile source, boolean reset) {
		// Resetting happens before the limit test, so a reset pile can always draw when its limit
		// is positive. Drawn cards go in at index 0.
		if (reset) {
			count = 0;
		}
		if (limit > 0 && count < limit) {
			// draw the card
			transferCardsFrom(source, 1, true);
		} else {
			// The result is true when the limit is 0 or has been reached. False means one card was
			// drawn and the caller should keep drawing.
			return true;
		}
		return false;
	}

	/**
	 * @return whether the cards of this pile form a complete sequence
	 */
	public boolean isSequenceComplete() {
		return false;
	}

	/**
	 * @param count_ the number of cards to remove
	 */
	public void removeCards(int count_) {
		// Only the count shrinks and it never goes below 0. The removed values stay in the array
		// past count.
		count -= count_;
		if (count < 0) {
			count = 0;
		}
	}

	/**
	 * @param output
	 * @throws IOException
	 */
	public void writeState(DataOutputStream output)
	throws IOException {
		output.writeInt(getIndex());
		output.writeInt(getCount());
		output.writeInt(0); // unused value
		output.writeInt(limit);
		output.writeInt(0); // unused value
		output.writeInt(moveCapacity);
		
		CanvasFragment.writeIntArray(output, cards);
	}
	
}
