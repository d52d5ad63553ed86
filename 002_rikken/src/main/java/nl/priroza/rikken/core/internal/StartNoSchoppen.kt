/*
 * Keeps spades out of the selectable cards while the battle is empty in early rounds, unless the
 * hand holds nothing else.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Suit

internal class StartNoSchoppen(val limit: Int) : Rule {
    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean {
        // With limit 2, rounds 0 and 1 qualify; a null battle counts as empty.
        return (battle == null || battle.isEmpty()) &&
                round < limit
    }

    override fun select(hand: Hand, battle: Battle?): List<Card> {
        // Only leave out spades when there is something else to play
        return if(hand.sorted.any { Suit.Spades != it.suit}){
            hand.sorted.filter { Suit.Spades != it.suit }
        }else{
            hand.sorted
        }
    }

}
