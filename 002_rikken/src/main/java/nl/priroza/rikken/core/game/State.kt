/*
 * Runs a game session as a state machine in which each handle call takes a RikEvent and returns
 * the next State. Players join until the required count is reached, then Shuffling, Bidding,
 * Selecting, Playing and Settling follow, and Settling either starts a new hand or exits. One
 * ScoreKeeper is handed from state to state, so scores carry across hands. An unexpected event
 * yields Oops, which, like Waiting and Exit, returns itself for every later event.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Players
import nl.priroza.rikken.core.RikEvent
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Round

sealed class State(open val players : Players) {

    abstract fun handle(event: RikEvent) : State

    data class Oops(override val players: Players) : State(players) {
        override fun handle(event: RikEvent) = this
    }

    object Exit : State(Players()) {
        override fun handle(event: RikEvent) = this
    }

    object Waiting: State(Players()) {
        override fun handle(event: RikEvent) = this
    }

    data class Joining(
        val required: Int,
        override val players: Players,
        val scoreKeeper: ScoreKeeper = ScoreKeeper()
    ): State(players) {
        override fun handle(event: RikEvent): State = when(event){
            is RikEvent.Join.Joined -> addPlayer(Player(event.playerId, event.playerName), scoreKeeper)
            is RikEvent.Left -> removePlayer(event.playerId, scoreKeeper)
            else -> Oops(players)
        }

        private fun removePlayer(playerId: String, scoreKeeper: ScoreKeeper): State {
            // The ScoreKeeper is told before removal, so the lookup can still find the player; an
            // unknown id passes null.
            scoreKeeper.onPlayerLeft(this.players.withIdOrNull(playerId))
            return copy(players = this.players.remove(playerId))
        }

        private fun addPlayer(player: Player, scoreKeeper: ScoreKeeper): State {
            scoreKeeper.onPlayerJoined(player)
            val players = this.players.plus(player)
            // The count is checked after adding: with required 4 and three players seated, the
            // fourth Joined event moves straight to Shuffling with the same ScoreKeeper.
            return if(players.count() == required) Shuffling(players, scoreKeeper) else copy(players = players)
        }
    }

    data class Shuffling(
        override val players: Players,
        val scoreKeeper: ScoreKeeper,
        val startingPlayer: Int = 0
    ) : State(players) {
        override fun handle(event: RikEvent): State {
            return if(event is RikEvent.Dealt) Bidding(players, BidManager(players, startingPlayer), Dealer(players, event.deck), startingPlayer, scoreKeeper) else Oops(players)
        }
    }

    data class Bidding(
        override val players: Players,
        val bidManager: BidManager,
        val dealer: Dealer,
        val startingPlayer: Int,
        val scoreKeeper: ScoreKeeper
    ) : State(players) {
        override fun handle(event: RikEvent): State {
            return if (event is RikEvent.Bid.Ok) handleBid(event.player, event.bid)
            else Oops(players)
        }

        private fun handleBid(player: Player, bid: RikType): State {
            // bidManager is a val, so this += is a plusAssign that changes the manager in place,
            // and the copy below wraps the same object.
            bidManager += (player to bid)
            return if (bidManager.areSettled) Selecting(players, dealer, RikSettings(bidManager.bids(), dealer.hands()), startingPlayer, scoreKeeper)
            else copy(bidManager = bidManager)
        }
    }

    data class Selecting(
        override val players: Players,
        val dealer: Dealer,
        val settings: RikSettings,
        val startingPlayer : Int,
        val scoreKeeper: ScoreKeeper
    ) : State(players) {
        override fun handle(event: RikEvent): State {
            // Every event is passed to settings.create, so this state never yields Oops; the
            // resulting settings seed a Round that begins at startingPlayer.
            val settings = settings.create(event)
            return Playing(players, dealer, Round(settings, startingPlayer, players), startingPlayer, scoreKeeper)
        }
    }

    data class Playing(
        override val players: Players,
        val dealer: Dealer,
        val round: Round,
        val startingPlayer: Int,
        val scoreKeeper: ScoreKeeper
    ) : State(players) {
        override fun handle(event: RikEvent): State {
            return if(event is RikEvent.Play.Ok){
                val (player, card) = event
                // The round is updated in place, and the lambda lets it report the card to the
                // dealer, so the copy below keeps the same round and dealer objects.
                round.play(player, card) {
                    dealer.played(player, card)
                }
                if(round.isNotFinished()) copy(dealer = dealer, round = round)
                else{
                    // Scores are added only once per hand, when the round reports it is finished.
                    scoreKeeper += round
                    Settling(players, round, startingPlayer, scoreKeeper)
                }
            } else Oops(players)
        }
    }

    data class Settling(
        override val players: Players,
        val round: Round,
        val startingPlayer: Int,
        val scoreKeeper: ScoreKeeper
    ) : State(players) {
        override fun handle(event: RikEvent): State {
            return if(event is RikEvent.NogEinMal){
                // The starting seat rotates each hand: with four players, seat 3 wraps to 0.
                Shuffling(players, scoreKeeper, (startingPlayer + 1) % players.size)
            } else if(event is RikEvent.Stop) {
                Exit
            } else Oops(players)
        }
    }
}
