/*
 * A Rule that permits the whole hand whenever a battle exists; a null battle fails the require
 * check with IllegalArgumentException.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand

class All: Rule {
    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean {
        require(battle != null) { "Battle is null" }
        return true
    }

    override fun select(hand: Hand, battle: Battle?): List<Card> {
        require(battle != null) { "Battle is null" }
        return hand.sorted
    }

}
