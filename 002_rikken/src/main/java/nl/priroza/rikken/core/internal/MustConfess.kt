/*
 * A Rule that holds when the hand has a card of the battle's suit; select then narrows the choice
 * to just those cards.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand

class MustConfess : Rule {

    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean {
        require(battle != null) { "Battle is null" }
        return hand.sorted.any { it.suit == battle.suit}
    }

    override fun select(hand: Hand, battle: Battle?): List<Card> {
        require(battle != null) { "Battle is null" }
        return hand.sorted.filter { it.suit == battle.suit}
    }

}
