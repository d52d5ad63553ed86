/*
 * A Rule that holds when the battle's suit equals the suit of setting.mate and the hand holds that
 * exact card.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Battle
import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.game.Setting

internal class MustConfessWithMate(private val setting: Setting.Rik) : Rule {
    override fun allowed(hand: Hand, battle: Battle?, round: Int): Boolean {
        require(battle != null) { "Battle is null" }
        return battle.suit == setting.mate.suit && hand.sorted.contains(setting.mate)
    }

    /**
     * Unlike allowed, this skips the battle check and ignores the battle, returning the mate
     * alone, or an empty list when it is not in hand.
     */
    override fun select(hand: Hand, battle: Battle?): List<Card> = hand.sorted.filter { it == setting.mate }
}
