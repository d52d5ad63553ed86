/*
 * Models the setting a round is played under as a sealed hierarchy; players() returns the players
 * a setting names, and played() is called per card so a Rik can record who holds its called card.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Suit

sealed class Setting {
    /**
     * Solo, Mieeen and Invalid fall to else, returning empty.
     */
    fun players(): List<Player> = when (this) {
        is Rik -> listOf(player)
        is NoRik -> piekers + miserders
        else -> emptyList()
    }

    open fun played(player: Player, card: Card) {}

    object Invalid : Setting()

    data class Rik(val player: Player, val troef: Suit, val mate: Card,val type: RikType, val goal: Int = 8, var maat: Player? = null) : Setting() {
        override fun played(player: Player, card: Card) {
            // maat stays null until someone plays a card equal to mate.
            if (mate == card) {
                maat = player
            }
        }
    }

    data class NoRik(val piekers: List<Player>, val miserders: List<Player>, val type: RikType) : Setting()
    data class Solo(val player: Player, val troef: Suit, val type: RikType, val goal: Int) : Setting()
    data class Mieeen(val type: RikType.Mieen): Setting()
}
