/*
 * Turns Rikken game events into text for the connected player sessions by implementing the RikView
 * callbacks. Each callback sends its text in one of three ways: broadcast to every session,
 * whisper to one player, or inform everyone except one player. The hand, round, score and bid
 * tables are drawn with box characters, and their column widths come from name lengths. All output
 * goes to the one shared session set, which plusAssign and minusAssign change at runtime.
 */
package nl.priroza.rikken.server

import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.RikView
import nl.priroza.rikken.core.Round
import nl.priroza.rikken.core.Score
import nl.priroza.rikken.core.Suit
import nl.priroza.rikken.core.delta
import nl.priroza.rikken.core.prev
import nl.priroza.rikken.core.score
import nl.priroza.rikken.core.symbol
import nl.priroza.rikken.core.game.Setting.Mieeen
import nl.priroza.rikken.core.game.Setting.NoRik
import nl.priroza.rikken.core.game.Setting.Rik
import nl.priroza.rikken.core.game.Setting.Solo
import nl.priroza.rikken.cmd.Color.BLACK
import nl.priroza.rikken.cmd.Color.BLACK_BOLD
import nl.priroza.rikken.cmd.Color.RED
import nl.priroza.rikken.cmd.Color.RESET
import nl.priroza.rikken.server.plugins.PlayerSession
import nl.priroza.rikken.server.plugins.broadcast
import nl.priroza.rikken.server.plugins.informAllBut
import nl.priroza.rikken.server.plugins.whisper
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.math.max

/**
 * The default session set is synchronized and keeps insertion order, so broadcasts reach players
 * in the order they joined.
 */
class ServerView(private val sessions: MutableSet<PlayerSession> = Collections.synchronizedSet(LinkedHashSet())) : RikView {

    val numberOfSessions get() = sessions.size
    override fun isDebuggingEnabled(): Boolean = true

    override suspend fun start() {
        broadcast(sessions, """
            $BLACK_BOLD
            Welcome to Rikken CMD v0.0.1
            $RESET
        """.trimIndent())
    }

    override suspend fun message(msg: String) {
        broadcast(sessions, msg)
    }

    override suspend fun onError(message: String) {
        broadcast(sessions, """
            $RED
            $message
            $RESET
        """.trimIndent())
    }

    override suspend fun shuffle() {
        broadcast(sessions, """============= SHUFFLING =============
        Everyday I'm shuffling       """)
    }

    override suspend fun startBidding() {
        broadcast(sessions, "============== BIEDEN ===============")
    }

    /**
     * The bid table goes to everyone first, then only the acting player gets their hand, their
     * options and a prompt, while the others are told that player is thinking.
     */
    override suspend fun onCards(player: Player, hand: Hand, bids: Map<Player, RikType>, options: List<RikType>) {
        printBids(bids)
        whisperHand(player, hand)
        whisperOptions(player, options)
        whisper(sessions, player, "> What do you want to do $BLACK_BOLD${player.displayName}$RESET?")
        informAllBut(sessions, player, "${player.displayName}'s is thinking what to do...")
    }

    override suspend fun confimBid(bids: Map<Player, RikType>) {
        printBids(bids)
        broadcast(sessions, "============= SELECTING =============")
    }

    /**
     * Suits are listed in a fixed order (Clubs, Diamonds, Spades, Hearts), and any suit in exclude
     * is skipped; the troef flag only changes the wording of the prompt.
     */
    override suspend fun onOptions(player: Player, troef: Boolean, exclude: List<Suit>) {
        val suits = mutableListOf<String>()
        if (Suit.Clubs !in exclude) suits += "K(laveren ♣)"
        if (Suit.Diamonds !in exclude) suits += "R(uiten ♢)"
        if (Suit.Spades !in exclude) suits += "S(choppen ♠)"
        if (Suit.Hearts !in exclude) suits += "H(arten ♡)"
        whisper(sessions, player, suits.joinToString("  "))
        whisper(sessions, player, "> What's your ${if (troef) "Troef" else "Mate"} $BLACK_BOLD${player.displayName}$RESET?")
    }

    override suspend fun onSelected(player: Player, hand: Hand) {
        whisperHand(player, hand)
    }

    override suspend fun play() {
        broadcast(sessions, "============== PLAYING ==============")
    }

    override suspend fun onTurn(round: Round, player: Player, hand: Hand, options: List<Card>) {
        printRound(round, player)
        whisperHand(player, hand, options)
        whisper(sessions, player, "> Select your next Card $BLACK_BOLD${player.displayName}$RESET")
    }

    override suspend fun end(round: Round, players: List<Player>, scores: List<Score>) {
        printRound(round)
        broadcast(sessions, "============== SUMMARY ==============")
        printSummary(players, scores)
    }

    /**
     * Draws the player's name box followed by a box with one cell per card, and sends the three
     * frame lines only to that player.
     */
    private suspend fun whisperHand(player: Player, hand: Hand, options: List<Card> = emptyList()) {
        // Hearts and Diamonds are shown in red and Clubs and Spades in black; hand.sorted fixes
        // the left-to-right order that the option row below relies on.
        val myHand = hand.sorted.map {
            when(it.suit){
                Suit.Hearts -> "$RED${it.display()}$RESET"
                Suit.Diamonds -> "$RED${it.display()}$RESET"
                Suit.Clubs -> "$BLACK${it.display()}$RESET"
                Suit.Spades -> "$BLACK${it.display()}$RESET"
            }
        }.joinToString(" │ ", "║ ", " ║")

        val width = player.displayName.length
        // The top and bottom borders are name length plus 3 wide, which matches the middle line "║
        // name " so the name box stays aligned.
        val topName = (0 until width).map { "═" }.joinToString("", "╔═","═")
        val middleName = listOf(player.displayName).joinToString("", "║ "," ")
        val bottomName = (0 until width).map { "═" }.joinToString("", "╚═","═")

        val cardCount = hand.sorted.size
        // Each card cell is five border characters wide, with ╤/╧ between cells and ╦/╩ joining
        // onto the name box.
        val topCards = (0 until cardCount).map { "═════" }.joinToString("╤", "╦", "╗")
        val bottomCards =  (0 until cardCount).map { "═════" }.joinToString("╧", "╩", "╝")

        whisper(sessions, player,  topName + topCards)
        whisper(sessions, player,  middleName + myHand)
        whisper(sessions, player,  bottomName + bottomCards)

        if(options.isEmpty()) return
        // one option number (1-based) under every playable card, aligned with the hand above
        val space = "".padEnd(player.displayName.length + 3, ' ')
        // The numbers follow the order of the options list, not the hand: with hand [A,B,C] and
        // options [C,A], A gets 2, B stays blank and C gets 1.
        val opts = hand.sorted.map { options.indexOf(it) }.map {
            if(it == -1) "".padEnd(3, ' ')
            else "${it+1}".padEnd(3, ' ')
        }.joinToString("   ", "  ", "  ")

        whisper(sessions, player, "$space$opts")
    }

    /**
     * When cur is given, that player's row is highlighted as the one to move; end() calls this
     * without cur.
     */
    private suspend fun printRound(round: Round, cur : Player? = null){
        val games = when(val set = round.setting) {
            is Rik -> "Rik (${set.goal}) - ${set.player.displayName} ${set.maat?.displayName ?: ""}"
            is Solo -> "Solo (${set.goal}) - ${set.player.displayName}"
            is NoRik -> "Piek (${set.piekers.joinToString{ it.displayName }}) / Misere (${set.miserders.joinToString { it.displayName }})"
            else -> "Ronde"
        }
        // The trick number is the count of battles that have a winner plus one, so after 4 decided
        // tricks the title reads "5/13".
        val title = "${round.battles().count { it.winner() != null } + 1}/13 | $games"
        val troef = when(val set = round.setting) {
            is Rik -> set.troef.symbol()
            is Solo -> set.troef.symbol()
            else -> ""
        }
        val mate  = when(val set = round.setting) {
            is Rik -> set.mate.suit.symbol()
            else -> ""
        }

        // This text fills the header cell above the pts and nu columns; it is empty for NoRik and
        // "-" for settings not listed.
        val settingSummary  = when(round.setting) {
            is Rik -> "  $troef met $mate   "
            is Solo -> "  $troef troef   "
            is NoRik -> ""
            is Mieeen -> "Schoppen Mie"
            else -> "-"
        }


        val col0 = title.length
        // The name column is at least as wide as the title, so a long title widens the whole
        // table: a title of 30 characters with names of at most 6 gives col1 = 32.
        val col1 = max(round.players.longestName() + 4, col0) + 2
        val col2 = 5
        val col3 = 5

        val table = mutableListOf<String>()
        val top = "╔═" + "".padEnd(col1, '═') + "═╦═" + "".padEnd(col2, '═') + "═══" + "".padEnd(col3, '═') + "═╗"
        // The right header cell is padded to col2+col3+3 = 13, which covers both data columns and
        // the " │ " between them.
        val header = "║ ${title.padEnd(col1, ' ')} ║ ${settingSummary.padEnd(col2+col3+3, ' ')} ║"
        val div = "╠═" + "".padEnd(col1, '═') + "═╬═" + " pts ".padEnd(col2, '═') + "═╤═" + " nu ".padEnd(col3, '═') + "═╣"


        table.add(top)
        table.add(header)
        table.add(div)

        round.players.all().forEachIndexed { index, player ->
            val name = if(player == cur) "$BLACK_BOLD> ${player.displayName.padEnd(col1-2, ' ')}$RESET" else player.displayName
            val battles = round.battles().count { it.winner() == player }.toString()
            // Shows the card this player put on the last battle, or a blank when there is no
            // battle or no card.
            val card = round.lastBattle()?.cardOf(player)?.display() ?: " "
            val row = "║ ${name.padEnd(col1, ' ')} ║ ${battles.padEnd(col2, ' ')} │ ${card.padEnd(col3, ' ')} ║"
            table.add(row)
            // A separator goes between rows but not after the last one; the bottom border closes
            // the table.
            if(index < round.players.size-1){
                val separator = "╟─" + "".padEnd(col1, '─') + "─╫─" + "".padEnd(col2, '─') + "─┼─" + "".padEnd(col3, '─') + "─╢"
                table.add(separator)
            }
        }

        val bottom = "╚═" + "".padEnd(col1, '═') + "═╩═" + "".padEnd(col2, '═') + "═╧═" + "".padEnd(col3, '═') + "═╝"
        table.add(bottom)

        broadcast(sessions, table.joinToString("\n"))
    }

    /**
     * The !! calls throw if scores or players is empty.
     */
    private suspend fun printSummary(players: List<Player>, scores: List<Score>){
        // The round number is the length of the longest score history.
        val title = "RONDE ${scores.maxByOrNull { it.history.size }!!.history.size}".padEnd(25, ' ')

        val col0 = title.length
        // The name column is sized from the longest player id, while the rows print displayName.
        val col1 = (players.maxByOrNull { it.id.length }!!.id.length + 4).coerceAtLeast(col0) + 2
        val col2 = 7
        val col3 = 5
        val col4 = 9

        val table = mutableListOf<String>()
        val top = "╔═" + "".padEnd(col1, '═') + "═╦═════════════════════════════╗"
        val header = "║ ${title.padEnd(col1, ' ')} ║           SCORES            ║"
        val div = "╠═" + "".padEnd(col1, '═') + "═╬═ prev ══╤══ Δ ══╤══ $BLACK_BOLD" + "total$RESET ══╣"


        table.add(top)
        table.add(header)
        table.add(div)

        players.forEachIndexed { index, player ->
            val name = player.displayName
            // Each player is paired with the score at the same index, so players and scores must
            // be in the same order.
            val score = scores[index]
            // Previous, change and total are all worked out with the factor 0.05 and shown with
            // two decimals, right-aligned under their headers.
            val prev = "%.2f".format(score.prev(0.05f))
            val delta = "%.2f".format(score.delta(0.05f))
            val sum = "%.2f".format(score.score(0.05f))
            val row = "║ ${name.padEnd(col1, ' ')} ║ ${prev.padStart(col2, ' ')} │ ${delta.padStart(col3, ' ')} │ $BLACK_BOLD${sum.padStart(col4, ' ')}$RESET ║"
            table.add(row)
            if(index < players.size-1){
                val separator = "╟─" + "".padEnd(col1, '─') + "─╫─────────┼───────┼───────────╢"
                table.add(separator)
            }
        }

        val bottom = "╚═" + "".padEnd(col1, '═') + "═╩═════════╧═══════╧═══════════╝"
        table.add(bottom)

        broadcast(sessions, table.joinToString("\n"))
    }

    /**
     * The !! throws if bids is empty; the name column is the longest display name plus 2.
     */
    private suspend fun printBids(bids: Map<Player, RikType>){


        val title = "Biedingen"

        val col1 = (bids.keys.maxByOrNull { it.displayName.length }!!.displayName.length + 2)
        val col2 = 10

        val table = mutableListOf<String>()
        val top = "╔═" + "".padEnd(col1 + col2, '═') + "═╗"
        val header = "║ ${title.padEnd(col1+col2, ' ')} ║"
        // The bid column draws col2-1 = 9 border characters after the ╤, which matches the " │ "
        // plus the 7-character bid cell in each row.
        val div = "╠═" + "".padEnd(col1, '═') + "═╤" + "".padEnd(col2-1, '═') + "╣"

        table.add(top)
        table.add(header)
        table.add(div)

        // Rows follow the map's iteration order.
        bids.toList().forEachIndexed { index, entry ->
            val name = entry.first.displayName
            val bid = entry.second.desc
            val row = "║ ${name.padEnd(col1, ' ')} │ ${bid.padEnd(col2-3, ' ')} ║"
            table.add(row)
            if(index < bids.size-1){
                val separator = "╟─" + "".padEnd(col1, '─') + "─┼" + "".padEnd(col2-1, '─') + "╢"
                table.add(separator)
            }
        }

        val bottom = "╚═" + "".padEnd(col1, '═') + "═╧" + "".padEnd(col2-1, '═') + "╝"
        table.add(bottom)

        broadcast(sessions, table.joinToString("\n"))
    }

    private suspend fun whisperOptions(player: Player, options: List<RikType>) {
        // Each option is shown as its uniqueId and description separated by a colon, all on one
        // line.
        val opts = options.map { "${it.uniqueId}:${it.desc}" }
        whisper(sessions, player, opts.joinToString("  "))
    }

    /**
     * The session is added before the broadcast, so the new player also sees their own join
     * message.
     */
    suspend operator fun plusAssign(session: PlayerSession){
        sessions += session
        broadcast(sessions, "${session.username} Joined")
    }

    /**
     * The session is removed first, so the leaving player does not get the Left message.
     */
    suspend operator fun minusAssign(session: PlayerSession){
        sessions -= session
        broadcast(sessions, "${session.username} Left")
    }
}
