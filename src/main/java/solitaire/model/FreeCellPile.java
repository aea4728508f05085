/*
 * Free cell pile that lists the moves its single top card can make to foundations and tableau
 * columns, and that accepts a card only while it is empty.
 */
package solitaire.model;

/**
 * A free cell holds one card, which can go to a foundation or a column.
 */
public class FreeCellPile extends CardPile {

	public FreeCellPile(int index_, int limit_, int cardCapacity, int moveCapacity_) {
		super(index_, limit_, cardCapacity, moveCapacity_);
	}

	@Override
	public void findMoves(CardPile[] context) {
		moves.clear();
		int card = getTopCard();
		// A negative top card leaves the move list empty.
		if (card < 0) {
			return;
		}
		for (CardPile pile : context) {
			if ((pile instanceof FoundationPile && CardPile.isSuitedSuccessor(card, pile.getTopCard())) ||
					(pile instanceof TableauPile && CardPile.fitsOnto(card, pile.getTopCard()))) {
				Move move = new Move();
				// Each move carries one card and the cell's count at the time the move was found.
				move.set(1, getIndex(), pile.getIndex(), getCount());
				moves.add(move);
			}
		}
	}

	@Override
	public int countMovableFrom(CardPile context) {
		// Gives 1 only when this cell holds nothing and the non-null context has a card to give.
		return getCount() == 0 && context != null && context.getCount() > 0 ? 1 : 0;
	}
}
