package solitaire.model;

public class TableauPile extends CardPile {
	
	/**
	 * @param index_
	 * @param count
	 * @param cardCapacity
	 * @param moveCapacity_
	 */
	public TableauPile(int index_, int count, int cardCapacity, int moveCapacity_) {
		super(index_, count, cardCapacity, moveCapacity_);
	}
	
	/**
	 * Determines the number of empty targets which can be used in conjunction
	 * with the moveLength to find possible moves
	 * 
	 * @param piles, the context where this method may search for empty sources
	 * @param diff, the move whose target pile is not counted as an empty column
	 * @return the scaled move count
	 */
	public static int maxMovableCards(CardPile[] piles,
			Move diff) {
		// diff must not be null. Example: 2 empty free cells and 2 other empty columns give (1 +
		// 2) * (1 * 2 * 2) = 12.
		int EmptyFreecells = 1;
		int EmptyTLPiles = 1;

		for (CardPile tlPile : piles) {
			if (tlPile.getCount() == 0) {
				if (tlPile instanceof FreeCellPile) {
					EmptyFreecells += 1;
				} else if (tlPile instanceof TableauPile) {
					if (tlPile.getIndex() != diff.getTarget()) {
						EmptyTLPiles *= 2;
					}
				}
			}
		}
		
		return EmptyFreecells * EmptyTLPiles;
	}

	/**
	 * Find all moves from this pile to the other piles
	 * @param context the CardPile objects where this method will find the
	 * possible moves
	 */
	@Override
	public void findMoves(CardPile[] context) {
		
		MoveList moves_ = this.moves;
		moves_.clear();
		
		int count_ = this.getCount();
		
		/** Each empty freecell adds one card and each empty column doubles the
		 * number of cards that can be moved together.
		 * */
		if (count_ > 0) {
			
			int NumEmptyCells = 0;
			int NumEmptyCols = 1;
			
			for (CardPile context_ : context) {
				if (context_.getCount() == 0) {
					if (context_ instanceof FreeCellPile) {
						NumEmptyCells++;
					} else if (context_ instanceof TableauPile) {
						NumEmptyCols *= 2;
					}

				}
			}
			
			int[] cards = getCards();
			int topIndex = count_ - 1;
			int topCard = cards[topIndex];
			
			for (CardPile pile : context) {
				if (pile.getIndex() != getIndex()) {
					if (pile instanceof FoundationPile) {
						if (CardPile.isSuitedSuccessor(topCard, pile.getTopCard())) {
							Move move = new Move();
							move.set(1, getIndex(), pile.getIndex(), getCount());
							moves_.add(move);
						}
					} else if (pile instanceof FreeCellPile) {
						if (pile.getCount() == 0) {
							// a single card can go to an empty freecell
							Move move = new Move();
							move.set(1, getIndex(), pile.getIndex(), getCount());
							moves_.add(move);
						}
					} else if (pile instanceof TableauPile) {
						int startIndex;
						int minSearchIndex;
						if (pile.getCount() == 0) {
							// An empty target column cannot also serve as a spare, so its doubling
							// is taken back. Example: 1 empty cell and 2 empty columns give 8
							// cards onto a non-empty target and 4 onto an empty one.
							startIndex = (NumEmptyCells + 1) * (NumEmptyCols/2);
						} else {
							startIndex = (NumEmptyCells + 1) * (NumEmptyCols);
						}
						
						minSearchIndex = Math.max(0, count_ - startIndex);
						// Starting at -1 makes the top card always count as part of the run. The
						// scan stops at the first break in the run.
						int prevCard = -1;
						for (int i = topIndex; i >= minSearchIndex; i--) {
							int targetCard = cards[i];
							if (!CardPile.isRunStep(targetCard, prevCard)) {
								break;
							}
							
							if (CardPile.fitsOnto(targetCard, pile.getTopCard())) {
								Move move = new Move();
								move.set(count_ - i, getIndex(), pile.getIndex(), getCount());
								moves_.add(move);
							}
							prevCard = targetCard;
						}

					}
				}
			}
		}

	}
	
	@Override
	public int getRunStart() {
		// we get the limit of our run by checking
		int[] cards_ = getCards();
		int startCheck = getCount() - 1;
		
		// The result is the index of the lowest run card: 0 for one card, and -1 for an empty
		// pile.
		while (startCheck > 0) {
			if (CardPile.isRunStep(cards_[startCheck-1],cards_[startCheck])) {
				// yup we keep going
				startCheck--;
			} else {
				break;
			}
		}
		
		return startCheck;
		
	}
	
	@Override
	public int countMovableFrom(CardPile context) {
		int topCard = getTopCard();
		if (context == null || context.getIndex() == getIndex() || !(context instanceof TableauPile)) {
			return 0;
		}
		
		int[] cards_ = context.getCards();
		int count_ = context.getCount();
		
		// Only the first fitting card is returned. When this pile is empty, any non-ace top card
		// of context fits, giving 1.
		for (int i = count_ - 1; i >= 0; i--) {
			if ((i + 1) < count_) {
				// we can chain naturally so we test the next one
				if (!CardPile.isRunStep(cards_[i], cards_[i+1])) {
					// the run ends here, so nothing further down can be moved
					break;
				}
			}
			if (CardPile.fitsOnto(cards_[i], topCard)) {
				// we can move this card together with all cards above it
				return count_ - i;
			}
		}
		// we can't move anything here
		return 0;
	}

	@Override
	public boolean isSequenceComplete() {
		// An empty or one-card pile counts as complete.
		boolean maybe = true;
		
		int count_ = this.getCount();
		if (count_ > 1) {
			int[] cards_ = getCards();
			
			for(int i = count_ - 1; i > 0; i--) {
				if (!CardPile.isRunStep(cards_[i-1], cards_[i])) {
					maybe = false;
					break;
				}
			}
		}
		
		return maybe;
	}
}
