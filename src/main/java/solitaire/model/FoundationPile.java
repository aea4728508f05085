/*
 * Foundation pile that accepts at most one card at a time from another pile, judged by
 * CardPile.isSuitedSuccessor.
 */
package solitaire.model;

/**
 * A foundation takes the cards of one suit in order, starting from the ace. Its cards stay there.
 */
public class FoundationPile extends CardPile {

	public FoundationPile(int index_, int limit_, int cardCapacity, int moveCapacity_) {
		super(index_, limit_, cardCapacity, moveCapacity_);
	}

	@Override
	public int countMovableFrom(CardPile context) {
		// A null context gives 0, as does a top card that the check rejects.
		return context != null && CardPile.isSuitedSuccessor(context.getTopCard(), getTopCard()) ? 1 : 0;
	}
}
