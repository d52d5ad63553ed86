/*
 * Deals the deck round-robin over the players on first access, then tracks each hand as cards are
 * played. hands, played and handOf all trigger the deal through the lazy map.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Deck
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Players

class Dealer(
    private val players: Players,
    private val deck: Deck = Deck()
) {
    private val hands by lazy { deal() }
    fun hands(): Map<Player, Hand> {
        return hands
    }

    /**
     * An empty player list yields no hands and skips the modulo by zero below; with four players,
     * card index 5 goes to position 1.
     */
    private fun deal(): MutableMap<Player, Hand> = mutableMapOf<Player, Hand>().also { map ->
        if (players.isEmpty()) return map

        deck.cards.forEachIndexed { index, card ->
            val targetPlayerPosition = index % players.count()
            val targetPlayer = players.indexed(targetPlayerPosition)
            val targetDeck = map.getOrPut(targetPlayer) { Hand(listOf()) }
            map[targetPlayer] = Hand(targetDeck + card)
        }
    }

    fun played(player: Player, card: Card) {
        hands[player] = Hand(handOf(player).minus(card))
    }

    fun handOf(player: Player): Hand {
        // getValue throws when the player has no hand.
        return hands.getValue(player)
    }
}
