/*
 * Immutable wrapper around the game's current State, advanced by on(), which returns a copy
 * holding the State produced for an event. The other members read phase-specific data by
 * dispatching on the concrete State subtype. Most throw IllegalStateException when asked in a
 * phase lacking that data, while startingPlayer falls back to 0 and currentPlayer to null.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Players
import nl.priroza.rikken.core.RikEvent
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Round
import nl.priroza.rikken.core.game.RikSettings
import nl.priroza.rikken.core.game.State
import nl.priroza.rikken.core.game.State.Bidding
import nl.priroza.rikken.core.game.State.Exit
import nl.priroza.rikken.core.game.State.Joining
import nl.priroza.rikken.core.game.State.Oops
import nl.priroza.rikken.core.game.State.Playing
import nl.priroza.rikken.core.game.State.Selecting
import nl.priroza.rikken.core.game.State.Settling
import nl.priroza.rikken.core.game.State.Shuffling
import nl.priroza.rikken.core.game.State.Waiting

data class RikGameState(val state: State = Joining(4, Players())) {

    fun on(event: RikEvent): RikGameState {
        // Stop bypasses the current state's handler and goes straight to Exit from any phase; this
        // object itself is never changed.
        val newState: State = if (event is RikEvent.Stop) Exit else this.state.handle(event)
        return this.copy(state = newState)
    }

    val startingPlayer: Int
        get() {
            // The else branch covers Joining, Waiting, Exit and Oops.
            return when (val s = state) {
                is Shuffling -> s.startingPlayer
                is Bidding -> s.startingPlayer
                is Selecting -> s.startingPlayer
                is Playing -> s.round.startingPlayer
                is Settling -> s.startingPlayer
                else -> 0
            }
        }

    val players: List<Player>
        get() = this.state.players.all()

    val round: Round
        get() = when (val s = state) {
            is Playing -> s.round
            is Settling -> s.round
            else -> throw IllegalStateException("Round requested outside Playing/Settling state")
        }

    val currentPlayer: Player?
        get() = when (val s = state) {
            is Exit,
            is Waiting,
            is Oops,
            is Settling -> null
            is Selecting -> s.settings.getCurrentPlayer()
            is Shuffling -> s.players.indexed(s.startingPlayer)
            is Joining -> s.players.lastOrNull()
            is Bidding -> s.bidManager.getCurrentPlayer()
            is Playing -> s.round.getCurrentPlayer()
        }

    fun handOf(player: Player): Hand = when (val s = state) {
        is Bidding -> s.dealer.handOf(player)
        is Selecting -> s.dealer.handOf(player)
        is Playing -> s.dealer.handOf(player)
        else -> throw IllegalStateException("Hand requested outside Bidding/Selecting/Playing state")
    }

    val settings: RikSettings
        get() = when (val s = state) {
            is Selecting -> s.settings
            else -> throw IllegalStateException("Settings requested outside Selecting state")
        }

    fun bid(index: Int): RikType? {
        // Because state is a val, require smart-casts it to Bidding for the next line; the index
        // wraps modulo the player count, e.g. 5 with 4 players gives player 1, and a player
        // without a bid yields null.
        require(state is Bidding) { "can only get bids in Bidding stage! state: $state" }
        return state.bidManager.bids()[players[index % players.size]]
    }

    fun bids(): Map<Player, RikType> = when (val s = state) {
        is Bidding -> s.bidManager.bids()
        else -> throw IllegalStateException("Bids() requested outside Bidding state")
    }

    /**
     * Wraps the index like bid, but getOrNull returns null rather than throwing when the result is
     * out of range.
     */
    fun player(index: Int): Player? = players.getOrNull(index % players.size)
}
