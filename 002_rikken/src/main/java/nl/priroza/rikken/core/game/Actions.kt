/*
 * Sealed hierarchy of game actions, so a when over Actions can be exhaustive; player is null for
 * ConfirmNoRik and ConfirmMieen.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Suit

sealed class Actions(open val player: Player?) {

    /**
     * Narrows player to non-null for both rik confirmations.
     */
    sealed class ConfirmRik(override val player: Player, open val rikType: RikType) : Actions(player) {
        data class Normal(override val player: Player, override val rikType: RikType, val excludes: Map<Suit, List<Suit>>) : ConfirmRik(player, rikType)
        data class Solo(override val player: Player, override val rikType: RikType) : ConfirmRik(player, rikType)
    }

    data class ConfirmNoRik(val type: RikType) : Actions(null)
    /**
     * Carries no data, so one shared instance serves every use.
     */
    object ConfirmMieen : Actions(null)
}
