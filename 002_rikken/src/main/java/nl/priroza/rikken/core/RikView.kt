/*
 * Declares the suspending callbacks a game uses to show its progress: phases, dealt cards with bid
 * options, turns with playable cards, final scores and errors.
 */
package nl.priroza.rikken.core

interface RikView {
    fun isDebuggingEnabled(): Boolean
    suspend fun start()
    suspend fun message(msg: String)
    suspend fun shuffle()
    suspend fun startBidding()
    suspend fun onCards(player: Player, hand: Hand, bids: Map<Player, RikType>, options: List<RikType>)
    suspend fun confimBid(bids: Map<Player, RikType>)
    suspend fun onOptions(player: Player, troef: Boolean, exclude: List<Suit> = emptyList())
    suspend fun onSelected(player: Player, hand: Hand)
    suspend fun play()
    suspend fun onTurn(round: Round, player: Player, hand: Hand, options: List<Card>)
    suspend fun end(round: Round, players: List<Player>, scores: List<Score>)
    suspend fun onError(message: String)

    /**
     * logProvider is a lambda, so its text is built only when debugging is on, then sent through
     * message with a [DEBUG] prefix.
     */
    suspend fun debug(logProvider: () -> String) {
        if (isDebuggingEnabled()) {
            message("[DEBUG]${logProvider()}")
        }
    }
}
