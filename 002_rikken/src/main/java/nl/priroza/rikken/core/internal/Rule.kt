/*
 * Card-play rule contract: allowed tells whether the rule applies; select lists permitted cards.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand

interface Rule {

    fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean

    fun select(hand: Hand, battle: Battle?): List<Card>

}
