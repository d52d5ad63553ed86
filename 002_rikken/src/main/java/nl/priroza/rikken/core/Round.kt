/*
 * Tracks one round as a growing list of battles, capped at thirteen. The rule list is chosen from
 * the setting. play() accepts a card only from the player getCurrentPlayer() reports. It then
 * records the card in the first battle that has no winner, and lets that battle decide its winner.
 * allowedCardsFor() asks each rule in order and uses the first one that accepts.
 */
package nl.priroza.rikken.core

import nl.priroza.rikken.core.game.Setting
import nl.priroza.rikken.core.internal.All
import nl.priroza.rikken.core.internal.MayStart
import nl.priroza.rikken.core.internal.MustConfess
import nl.priroza.rikken.core.internal.MustConfessWithMate
import nl.priroza.rikken.core.internal.NoSchoppen
import nl.priroza.rikken.core.internal.Rule
import nl.priroza.rikken.core.internal.StartNoSchoppen

data class Round(
    val setting: Setting,
    val startingPlayer: Int,
    val players: Players
) {
    private val numberOfRounds = 13
    private val battles = mutableListOf<Battle>()

    /**
     * Order matters: the first rule whose allowed() passes decides the cards. An Invalid setting
     * has no rules, so allowedCardsFor returns an empty list.
     */
    private val rules: List<Rule> = when (setting) {
        is Setting.Rik -> listOf(MayStart(), MustConfessWithMate(setting), MustConfess(), All())
        is Setting.Solo, is Setting.NoRik -> listOf(MayStart(), MustConfess(), All())
        is Setting.Mieeen -> listOf(StartNoSchoppen(5), MayStart(), MustConfess(), NoSchoppen(5), All())
        is Setting.Invalid -> emptyList()
    }

    /**
     * Other settings keep going while fewer than thirteen battles exist or any battle still lacks
     * a winner.
     */
    fun isNotFinished(): Boolean = when (setting) {
        is Setting.NoRik -> isNoRikNotFinished(setting)
        else -> battles.size < numberOfRounds || battles.any { it.winner() == null }
    }

    // Keeps playing while tricks remain and a pieker has at most one trick or a miserder has none
    private fun isNoRikNotFinished(setting: Setting.NoRik): Boolean {
        // An empty piekers list counts as false, so only miserders can keep the round going.
        val piekers = setting.piekers.isNotEmpty() && setting.piekers.any { pieker -> battles.count { it.winner() == pieker } <= 1 }
        val miserders = setting.miserders.isNotEmpty() && setting.miserders.any { miserder -> battles.count { it.winner() == miserder } <= 0 }
        // Only won battles count toward the limit. Example: one pieker with two tricks and no
        // miserders ends the round early.
        return battles.count { it.winner() != null } < numberOfRounds && (piekers || miserders)
    }

    fun getCurrentPlayer(): Player {
        // If the last battle has a winner, that winner leads. Otherwise it is the seat after
        // whoever played last. With no battles yet, it is the starting player.
        return battles.lastOrNull()?.winner() ?: battles.lastOrNull()?.lastPlayer().let { lastPlayer ->
            when (lastPlayer) {
                null -> players.indexed(startingPlayer)
                else -> players.indexed(players.indexOf(lastPlayer) + 1)
            }
        }
    }

    fun play(player: Player, card: Card, onAccepted: () -> Unit) {
        // A card from anyone else is ignored, and onAccepted is not called.
        if (getCurrentPlayer() == player){
            // Reuses the first battle without a winner, or appends a new one.
            val battle: Battle = battles.indexOfFirst { it.winner() == null }.takeIf { it >= 0 && it <= battles.lastIndex }?.run { battles[this] } ?: Battle().apply { battles.add(this) }
            setting.played(player, card)
            battle.add(player to card)
            battle.determineWinner(setting)
            onAccepted()
        }
    }

    fun lastBattle() = battles.lastOrNull()

    fun allowedCardsFor(hand: Hand): List<Card> {
        // Once the last battle is finished, the rules are checked against a fresh empty battle, so
        // the next lead is judged.
        val battle = if (lastBattle()?.isFinished() == true) Battle() else lastBattle()
        return rules.firstOrNull { it.allowed(hand, battle, battles.size) }?.select(hand, battle) ?: emptyList()
    }

    fun battles(): List<Battle> = battles
}
