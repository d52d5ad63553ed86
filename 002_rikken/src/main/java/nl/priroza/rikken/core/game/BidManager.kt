/*
 * Runs one bidding round. Each player starts undecided (None), and turns rotate from the starting
 * seat. plusAssign accepts a bid only from the current undecided player. A higher bid first clears
 * lower bids back to None, so those players must bid again, and it is recorded only if every
 * stored bid is in the allowed set. Bidding is settled once no player is undecided.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Players
import nl.priroza.rikken.core.RikType

class BidManager(
    private val players: Players,
    startingPlayer: Int
) {

    /**
     * The map keeps insertion order, so its entries follow the order of players, and that order is
     * the seat order used by getCurrentPlayer.
     */
    private val bids = mutableMapOf<Player, RikType>().apply {
        players.forEach { put(it, RikType.None) }
    }
    /**
     * Counts turns taken from the starting seat; modulo the player count it gives the seat where
     * the search for the next bidder begins.
     */
    private var bidCounter = startingPlayer

    val areSettled get() = bids.size == players.size && bids.none { it.value == RikType.None }
    /**
     * With four players and bidCounter 5, the search skips seat 0, looks at seats 1 to 3, and only
     * then wraps back to seat 0.
     */
    fun getCurrentPlayer(): Player? {
        // Finds the first undecided player from the seat after the last bid onward, then wraps to
        // the start; null when nobody is undecided.
        return bids.toList().drop(bidCounter % players.size).firstOrNull { it.second == RikType.None }?.first
            ?: bids.toList().firstOrNull { it.second == RikType.None }?.first
    }

    operator fun plusAssign(bid: Pair<Player, RikType>) {
        val (player, rik) = bid
        // Bids from a decided player or from anyone but the current player are dropped without
        // moving the turn.
        if (bids[player] != RikType.None) return
        if (getCurrentPlayer() != player) return
        // The turn advances before handle checks the bid, so a refused bid still uses up the turn
        // and leaves that player at None.
        bidCounter++
        when (rik) {
            RikType.Pas -> handlePas(player)
            // For Rik nothing is cleared, since no rank is both above Pas and at most Pas; the bid
            // counts only if all entries are None or Pas.
            RikType.Rik -> handle(player, RikType.Pas, listOf(RikType.None, RikType.Pas), RikType.Rik)
            RikType.RikBeter -> handle(player, RikType.Rik, listOf(RikType.None, RikType.Pas), RikType.RikBeter)

            // Misere and Piek share an allowed set that contains both, so several players can hold
            // these bids at the same time.
            RikType.Misere -> handle(player, RikType.RikBeter, listOf(RikType.None, RikType.Pas, RikType.Piek, RikType.Misere), RikType.Misere)
            RikType.Piek -> handle(player, RikType.RikBeter, listOf(RikType.None, RikType.Pas, RikType.Piek, RikType.Misere), RikType.Piek)

            RikType.Solo10 -> handle(player, RikType.Misere, listOf(RikType.None, RikType.Pas), RikType.Solo10)
            RikType.Solo10Beter -> handle(player, RikType.Solo10, listOf(RikType.None, RikType.Pas), RikType.Solo10Beter)

            RikType.PiekOpen -> handle(player, RikType.Solo10Beter, listOf(RikType.None, RikType.Pas, RikType.PiekOpen, RikType.MisereOpen), RikType.PiekOpen)
            RikType.MisereOpen -> handle(player, RikType.Solo10Beter, listOf(RikType.None, RikType.Pas, RikType.PiekOpen, RikType.MisereOpen), RikType.MisereOpen)

            RikType.Solo11 -> handle(player, RikType.MisereOpen, listOf(RikType.None, RikType.Pas), RikType.Solo11)
            RikType.Solo11Beter -> handle(player, RikType.Solo11, listOf(RikType.None, RikType.Pas), RikType.Solo11Beter)

            RikType.PiekPraatje -> handle(
                player,
                RikType.Solo11Beter,
                listOf(RikType.None, RikType.Pas, RikType.PiekPraatje, RikType.MiserePraatje),
                RikType.PiekPraatje
            )

            RikType.MiserePraatje -> handle(
                player,
                RikType.Solo11Beter,
                listOf(RikType.None, RikType.Pas, RikType.PiekPraatje, RikType.MiserePraatje),
                RikType.MiserePraatje
            )

            RikType.Solo12 -> handle(player, RikType.MiserePraatje, listOf(RikType.None, RikType.Pas), RikType.Solo12)
            RikType.Solo12Beter -> handle(player, RikType.Solo12, listOf(RikType.None, RikType.Pas), RikType.Solo12Beter)

            RikType.Solo13 -> handle(player, RikType.Solo12Beter, listOf(RikType.None, RikType.Pas), RikType.Solo13)
            RikType.Solo13Beter -> handle(player, RikType.Solo13, listOf(RikType.None, RikType.Pas), RikType.Solo13Beter)

            // Mieen is treated as a pass; any other type is ignored after the turn has moved on.
            RikType.Mieen -> handlePas(player)
            else -> {}
        }
    }

    fun bidOf(id: String): RikType {
        return bids[players.withIdOrNull(id)] ?: RikType.None
    }

    /**
     * Returns a copy, so callers cannot change the stored bids.
     */
    fun bids(): Map<Player, RikType> = bids.toMap()

    private fun handlePas(player: Player) {
        bids[player] = RikType.Pas
        // When this pass makes every player Pas, the last passer becomes Mieen, which also makes
        // areSettled true.
        if (bids.all { it.value == RikType.Pas }) {
            bids[player] = RikType.Mieen
        }
    }

    /**
     * Clearing runs before the check, so outbid players are already None and match the asserts
     * list.
     */
    private fun handle(player: Player, resetToPas: RikType, asserts: List<RikType>, bid: RikType) {
        reset(bids, resetToPas)
        if (bids.all { it.value in asserts }) {
            bids[player] = bid
        }
    }

    /**
     * Clears every bid ranked above Pas and at most rikType; filter copies the matching entries
     * first, so writing into bids does not disturb the iteration.
     */
    private fun reset(rikken: MutableMap<Player, RikType>, rikType: RikType) {
        rikken
            .filter { it.value.rank > RikType.Pas.rank }
            .filter { it.value.rank <= rikType.rank }
            .forEach { bids[it.key] = RikType.None }
    }
}
