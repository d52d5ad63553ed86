/*
 * A Rule active while round is at most limit that keeps Spades out of the choice whenever that is
 * possible.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Suit

internal class NoSchoppen(val limit: Int) : Rule {

    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean {
        require(battle != null) { "Battle is null" }
        return round <= this.limit
    }

    override fun select(hand: Hand, battle: Battle?): List<Card> {
        require(battle != null) { "Battle is null" }
        // Falls back to the whole hand when every card is Spades, so a non-empty hand never yields
        // an empty selection.
        return if (hand.sorted.any { it.suit != Suit.Spades }) {
            hand.sorted.filter { it.suit != Suit.Spades }
        } else hand.sorted
    }

}
