package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikController
import nl.priroza.rikken.core.RikEvent
import nl.priroza.rikken.core.RikView
import nl.priroza.rikken.core.Suit
import nl.priroza.rikken.core.internal.RikGameState
import nl.priroza.rikken.core.internal.RikTypeRules

/**
 * The game loop: joins and typed commands become events for the state, every step is shown on the
 * view, and onSuccess is called whenever the game waits for the player it names (null: anyone).
 */
class RikGame(private val view: RikView, private val controller: RikController) {

    private var gameState = RikGameState()
    private var onSuccess: suspend (RikGame, Player?) -> Unit = { _, _ -> }
    private var onFailure: suspend (String) -> Unit = {}

    // onSuccess may answer through onCommand before it returns, as the console does; prompt then
    // asks again in its loop, so the stack does not grow with every move.
    private var prompting = false
    private var pending = false

    fun registerHandlers(onSuccess: suspend (RikGame, Player?) -> Unit, onFailure: suspend (String) -> Unit) {
        this.onSuccess = onSuccess
        this.onFailure = onFailure
    }

    /**
     * Returns whether the player sat down.
     */
    suspend fun onJoin(id: String, identifier: String, name: String): Boolean {
        val event = when {
            name.isBlank() -> RikEvent.Join.Invalid("Please enter a name")
            gameState.state !is State.Joining -> RikEvent.Join.Full("The table is full, sorry $name")
            else -> RikEvent.Join.Joined(id, name)
        }
        when (event) {
            is RikEvent.Join.Invalid -> view.onError(event.msg)
            is RikEvent.Join.Full -> view.onError(event.msg)
            is RikEvent.Join.Joined -> {
                on(event)
                prompt()
                return true
            }
        }
        return false
    }

    /**
     * A null input, the end of the console's input, is ignored; so is a command from anyone but
     * the player on turn, after an error.
     */
    suspend fun onCommand(playerId: String, input: String?) {
        if (input == null) return
        val s = gameState.state
        val player = gameState.currentPlayer
        when {
            s is State.Settling -> on(controller.again(input))
            player == null || player.id != playerId || s is State.Joining -> return view.onError("It is not your turn")
            s is State.Bidding -> handle(controller.bid(player, input))
            s is State.Selecting -> select(s.settings, input)
            s is State.Playing -> handle(controller.play(s.round, player, s.dealer.handOf(player), input))
        }
        prompt()
    }

    private suspend fun select(settings: RikSettings, input: String) {
        when (val action = settings.generateActions()) {
            is Actions.ConfirmRik.Solo -> confirm(controller.troef(input, action)) {
                on(RikEvent.Start.Solo(action.player, it, action.rikType))
            }
            is Actions.ConfirmRik.Normal -> when (val troef = settings.currentTroef) {
                null -> confirm(controller.troef(input, action)) { settings.currentTroef = it }
                else -> confirm(controller.maat(input, action, troef)) {
                    on(RikEvent.Start.Rik(action.player, troef, it, action.rikType))
                }
            }
            else -> {}
        }
    }

    private suspend fun confirm(event: RikEvent.Confirm, onSuit: suspend (Suit) -> Unit) = when (event) {
        is RikEvent.Confirm.Troef -> onSuit(event.suit)
        is RikEvent.Confirm.Maat -> onSuit(event.suit)
        is RikEvent.Confirm.Invalid -> view.onError(event.msg)
    }

    private suspend fun handle(event: RikEvent) = when (event) {
        is RikEvent.Bid.Invalid -> view.onError(event.msg)
        is RikEvent.Play.Invalid -> view.onError(event.msg)
        else -> on(event)
    }

    private suspend fun prompt() {
        pending = true
        if (prompting) return
        prompting = true
        try {
            while (pending) {
                pending = false
                ask()
            }
        } finally {
            prompting = false
        }
    }

    /**
     * Shows the player on turn what to answer and waits through onSuccess; Exit ends through
     * onFailure.
     */
    private suspend fun ask() {
        val player = gameState.currentPlayer
        when (val s = gameState.state) {
            is State.Bidding -> s.bidManager.bids().let {
                view.onCards(player!!, s.dealer.handOf(player), it, RikTypeRules.allowed(it))
            }
            is State.Selecting -> when (val action = s.settings.generateActions()) {
                is Actions.ConfirmMieen -> { on(RikEvent.Start.Mieen); return ask() }
                is Actions.ConfirmNoRik -> { on(RikEvent.Start.NoRik(action.type)); return ask() }
                is Actions.ConfirmRik -> {
                    val troef = s.settings.currentTroef ?: controller.determineTroef(action.rikType)
                    s.settings.currentTroef = troef
                    if (troef == null || action !is Actions.ConfirmRik.Normal) {
                        view.onSelected(action.player, s.dealer.handOf(action.player))
                        view.onOptions(action.player, true)
                    } else view.onOptions(action.player, false, listOf(troef) + action.excludes[troef].orEmpty())
                }
            }
            is State.Playing -> s.dealer.handOf(player!!).let {
                view.onTurn(s.round, player, it, s.round.allowedCardsFor(it))
            }
            is State.Settling -> view.message("Play another round? (y/n)")
            is State.Exit -> return onFailure("Game over")
            else -> return
        }
        onSuccess(this, player)
    }

    /**
     * Passes the event to the state; entering a new state shows its banner, and a new deal is
     * shuffled at once.
     */
    private suspend fun on(event: RikEvent) {
        val before = gameState.state
        gameState = gameState.on(event)
        val s = gameState.state
        if (s::class == before::class) return
        when (s) {
            is State.Shuffling -> {
                if (before is State.Joining) view.start()
                view.shuffle()
                on(RikEvent.Dealt())
            }
            is State.Bidding -> view.startBidding()
            is State.Selecting -> view.confimBid(s.settings.bids())
            is State.Playing -> view.play()
            is State.Settling -> view.end(s.round, s.scoreKeeper.players(), s.scoreKeeper.scores())
            else -> {}
        }
    }
}
