/*
 * Holds the cards played in one trick, in play order, each paired with the player who played it,
 * and decides who takes the trick. Callers add cards, then call determineWinner with the round's
 * Setting. The winner stays null until four cards are in and the setting is Solo, Rik, NoRik or
 * Mieeen.
 */
package nl.priroza.rikken.core

import nl.priroza.rikken.core.game.Setting

class Battle {

    private val cards: MutableList<Pair<Player, Card>> = mutableListOf()
    private var winner: Player? = null

    val suit: Suit?
        get() = cards.firstOrNull()?.second?.suit

    fun isEmpty() = cards.isEmpty()

    fun winner(): Player? = winner

    fun isFinished(): Boolean = winner != null

    fun cardOf(player: Player): Card? = cards.firstOrNull { it.first == player}?.second

    fun playerAt(index: Int): Player? = cards.getOrNull(index)?.first

    fun cardAt(index: Int): Card? = cards.getOrNull(index)?.second

    fun lastPlayer(): Player? = cards.lastOrNull()?.first

    fun containsCard(card: Card): Boolean = cards.any { it.second == card }

    fun add(playerCardPair: Pair<Player, Card>) {
        cards.add(playerCardPair)
    }

    fun determineWinner(setting: Setting) {
        winner = when(setting){
            is Setting.Solo -> findWinner(setting.troef)
            is Setting.Rik -> findWinner(setting.troef)
            is Setting.NoRik -> findWinner()
            is Setting.Mieeen -> findWinner()
            else -> null
        }
    }

    private fun findWinner(troef: Suit? = null): Player? {
        if (cards.size < 4) return null
        // When any trump card was played, only trump cards are compared. For example, with troef
        // Hearts, a Hearts Two beats a led Spades Ace. Otherwise only lead-suit cards count, and
        // off-suit cards never win.
        val leadSuit = suit ?: return null
        if (troef != null && cards.any { it.second.suit == troef }) {
            return cards.filter { it.second.suit == troef }.maxByOrNull { it.second.rank }?.first
        }
        return cards.filter { it.second.suit == leadSuit }.maxByOrNull { it.second.rank }?.first
    }

    override fun toString(): String {
        return "${suit?.symbol()} w:${winner?.displayName}"
    }
}
