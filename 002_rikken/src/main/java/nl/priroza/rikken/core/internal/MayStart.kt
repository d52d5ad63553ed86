/*
 * A Rule that applies only before play starts, when the battle is null or empty, and then offers
 * the whole hand.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand

class MayStart : Rule {

    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean = battle == null || battle.isEmpty()

    override fun select(hand: Hand, battle: Battle?): List<Card> = hand.sorted

}
