/*
 * Renders a Rikken game as text on the console for the core game logic: each view callback prints
 * a phase banner, one or more box-drawn tables and a "> ..." prompt, but reads no input itself.
 * The class keeps no state, so every table is rebuilt from the call's arguments. The bidding and
 * play callbacks share four private printers: printBids, printHand, printRound and printSummary.
 * Colour and bold codes from Color wrap the text they mark and are always followed by RESET, so
 * later output falls back to normal style.
 */
package nl.priroza.rikken.cmd

import nl.priroza.rikken.cmd.Color.BLACK
import nl.priroza.rikken.cmd.Color.BLACK_BOLD
import nl.priroza.rikken.cmd.Color.RED
import nl.priroza.rikken.cmd.Color.RESET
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
import nl.priroza.rikken.core.game.Setting
import kotlin.math.max

class ConsoleRikView : RikView {

    /**
     * Returns a constant false, so this view never asks the game for debug output.
     */
    override fun isDebuggingEnabled() = false

    override suspend fun start() {
        // Switches to bold for the welcome line only; the RESET afterwards keeps the following
        // output plain.
        print(BLACK_BOLD)
        println("Welcome to Rikken CMD v0.0.1")
        print(RESET)
    }

    override suspend fun message(msg: String) {
        println(msg)
    }

    override suspend fun onError(message: String) {
        print(RED)
        println(message)
        print(RESET)
    }

    override suspend fun shuffle() {
        println("============= SHUFFLING =============")
        println("        Everyday I'm shuffling       ")
    }

    override suspend fun startBidding() {
        println("============== BIEDEN ===============")
    }

    /**
     * Prints the bids so far, then the player's hand without option numbers, then the bid choices,
     * and ends with the prompt.
     */
    override suspend fun onCards(
        player: Player,
        hand: Hand,
        bids: Map<Player, RikType>,
        options: List<RikType>
    ) {
        printBids(bids)
        printHand(player.displayName, hand)
        printOptions(options)
        println("> What do you want to do $BLACK_BOLD${player.displayName}$RESET?")
    }

    override suspend fun confimBid(bids: Map<Player, RikType>) {
        printBids(bids)
        println("============= SELECTING =============")
    }

    /**
     * Offers only the suits not in exclude, keeping the order Klaveren, Ruiten, Schoppen, Harten;
     * the first letter of each entry is the key to type.
     */
    override suspend fun onOptions(player: Player, troef: Boolean, exclude: List<Suit>) {
        println(
            mutableListOf<String>().apply {
                if (!exclude.contains(Suit.Clubs)) add("K(laveren ♣)")
                if (!exclude.contains(Suit.Diamonds)) add("R(uiten ♢)")
                if (!exclude.contains(Suit.Spades)) add("S(choppen ♠)")
                if (!exclude.contains(Suit.Hearts)) add("H(arten ♡)")
            }.joinToString("  ")
        )

        // The same prompt serves both choices; troef selects the word "Troef", otherwise "Mate".
        val choice = if (troef) "Troef" else "Mate"
        println("> What's your $choice $BLACK_BOLD${player.displayName}$RESET?")
    }

    override suspend fun onSelected(
        player: Player,
        hand: Hand
    ) {
        printHand(player.displayName, hand)
    }

    override suspend fun play() {
        println("============== PLAYING ==============")
    }

    override suspend fun onTurn(
        round: Round,
        player: Player,
        hand: Hand,
        options: List<Card>
    ) {
        // Shows the standings with the current player marked, then the hand with numbers under the
        // playable cards.
        printRound(round, player)
        printHand(player.displayName, hand, options)
        println("> Select your next Card $BLACK_BOLD${player.displayName}$RESET")
    }

    override suspend fun end(
        round: Round,
        players: List<Player>,
        scores: List<Score>
    ) {
        // No current player is passed, so no row gets the "> " marker in the final table.
        printRound(round)
        println("============== SUMMARY ==============")
        printSummary(players, scores)
    }

    /**
     * Prints the player's name and sorted cards in a frame,
     * with the option numbers below the cards that can be played.
     */
    private fun printHand(player: String, hand: Hand, options: List<Card> = emptyList()) {
        // Hearts and Diamonds are drawn red and Clubs and Spades black, each followed by RESET so
        // the colour stays within its card.
        val myHand = hand.sorted.map { card -> when (card.suit) {
            Suit.Hearts, Suit.Diamonds -> "$RED${card.display()}$RESET"
            Suit.Clubs, Suit.Spades -> "$BLACK${card.display()}$RESET"
        }}.joinToString(prefix = "║ ", separator = " │ ", postfix=" ║")
        // The name frame is the name's length plus three characters wide ("╔═", one "═" per
        // character, "═"), which matches the "║ name " prefix of the middle line.
        val topName = (0 until player.length).map { "═" }.joinToString(prefix = "╔═", separator = "", postfix="═")
        val middleName = listOf(player).joinToString(prefix = "║ ", separator = "", postfix=" ")
        val bottomName = (0 until player.length).map { "═" }.joinToString(prefix = "╚═", separator = "", postfix="═")
        // Each card cell is five "═" wide, with "╤" between cells; the card rows rely on each
        // card's display filling that width.
        val topCards =
            (0 until hand.sorted.size).map { "═════" }.joinToString(
                prefix = "╦",
                separator = "╤",
                postfix = "╗"
            )
        val bottomCards =
            (0 until hand.sorted.size).map { "═════" }.joinToString(
                prefix = "╩",
                separator = "╧",
                postfix = "╝"
            )

        println("$topName$topCards")
        println("$middleName$myHand")
        println("$bottomName$bottomCards")

        if (options.isNotEmpty()) {
            // Indents the option line past the name frame so the numbers start under the cards.
            val space = "".padEnd(player.length + 3, ' ')
            // Each number is the card's 1-based position in options, not in the sorted hand; for
            // example, with options [A, B], card B shows "2" wherever it sits in the hand, and
            // cards not in options get blanks.
            val opts = hand.sorted.map { card ->
                val index = options.indexOf(card)
                if( index == -1) "".padEnd(3, ' ')
                else (index + 1).toString().padEnd(3, ' ')
            }.joinToString("   ", "  ", "  ")
            println(space + opts)
        }
    }

    /**
     * Prints the current game, and per player the battles won and the card in the last battle.
     */
    private fun printRound(round: Round, cur: Player? = null) {
        val game = when (val set = round.setting) {
            is Setting.Rik -> "Rik (${set.goal}) - ${set.player.displayName} ${set.maat?.displayName ?: ""}"
            is Setting.Solo -> "Rik (${set.goal}) - ${set.player.displayName}"
            is Setting.NoRik -> "Piek (${set.piekers.joinToString { it.displayName }}) / Misere (${set.miserders.joinToString { it.displayName }})"
            else -> "Ronde"
        }
        // Counts the battles that have a winner and adds one to name the battle in progress; for
        // example, 3 decided battles give "4/13", and after 13 decided battles the value is 14, so
        // the title becomes "Finish".
        val roundsPlayed = round.battles().filter { it.winner() != null }.size + 1
        val title = if (roundsPlayed <= 13) "$roundsPlayed/13 | $game" else "Finish"

        val troef = when (val set = round.setting) {
            is Setting.Rik -> set.troef.symbol()
            is Setting.Solo -> set.troef.symbol()
            else -> ""
        }
        val maat = when (val set = round.setting) {
            is Setting.Rik -> set.mate.suit.symbol()
            else -> ""
        }
        val summary = when (round.setting) {
            is Setting.Rik -> "  $troef met $maat   "
            is Setting.Solo -> "  $troef troef   "
            is Setting.NoRik -> ""
            is Setting.Mieeen -> "Mieën :("
            else -> "-"
        }

        // There are 3 columns, for a total of 4 separators, and all must have a padding of 1.
        // Column 1 will hold the longest player name
        // Column 2 will be the battles won (this will always be 5)
        // Column 3 will be the card in the last battle (this will always be 5)
        val col1 = max(round.players.longestName() + 4, title.length) + 2
        val col2 = 5
        val col3 = 5

        val table = mutableListOf<String>()
        val top = "╔═${"".padEnd(col1, '═')}═╦═${"".padEnd(col2, '═')}═══${"".padEnd(col3, '═')}═╗"
        // The summary spans the second and third columns plus the " │ " between them, hence col2 +
        // col3 + 3 = 13.
        val header = "║ ${title.padEnd(col1, ' ')} ║ ${summary.padEnd(col2 + col3 + 3, ' ')} ║"
        val div = "╠═${"".padEnd(col1, '═')}═╬═${" pts ".padEnd(col2, '═')}═╤═${" nu ".padEnd(col3, '═')}═╣"

        table.add(top)
        table.add(header)
        table.add(div)
        round.players.all().forEachIndexed { index, player ->
            val battles = round.battles().count { it.winner() == player }.toString()
            // Shows the player's card in the last battle, or a blank when there is no battle yet
            // or the player has not played in it.
            val current = round.lastBattle()?.cardOf(player)?.display() ?: " "
            // For the current player, "> " plus the name padded to col1 - 2 gives exactly col1
            // visible characters; the outer padEnd then adds nothing, since the colour codes
            // already make the string longer than col1.
            val playerName = if (player == cur) "$BLACK_BOLD> ${player.displayName.padEnd(col1 - 2, ' ')}$RESET"
            else player.displayName

            val row = "║ ${playerName.padEnd(col1, ' ')} ║ ${battles.padEnd(col2, ' ')} │ ${current.padEnd(col3, ' ')} ║"
            table.add(row)

            // Separators go only between rows, so the last row is followed directly by the bottom
            // border.
            if (index < round.players.size - 1) {
                val separator = "╟─${"".padEnd(col1, '─')}─╫─${"".padEnd(col2, '─')}─┼─${"".padEnd(col3, '─')}─╢"
                table.add(separator)
            }
        }

        val bottom = "╚═${"".padEnd(col1, '═')}═╩═${"".padEnd(col2, '═')}═╧═${"".padEnd(col3, '═')}═╝"
        table.add(bottom)
        println(table.joinToString(separator="\n"))
    }

    /**
     * Prints per player the previous score, the change and the total score.
     */
    private fun printSummary(players: List<Player>, scores: List<Score>) {
        // The round number is the longest score history; the !! throws if scores is empty.
        val round = scores.maxByOrNull { it.history.size }!!.history.size
        // Padding the title to 25 makes col1 at least 27, whatever the ids.
        val title = "RONDE $round".padEnd(25, ' ')
        val longestPlayer = players.maxByOrNull { it.id.length }!!

        // There are 4 columns, and all must have a padding of 1.
        // Column 1 will hold the longest player name
        // Column 2 will be the previous score
        // Column 3 will be the change in score
        // Column 4 will be the new score
        val col1 = max(longestPlayer.id.length + 4, title.length) + 2
        // These widths match the fixed header segments "═ prev ══", "══ Δ ══" and "══ total ══",
        // each two characters wider than its column.
        val col2 = 7
        val col3 = 5
        val col4 = 9

        val table = mutableListOf<String>()
        table.add("╔═${"═".padEnd(col1, '═')}═╦═════════════════════════════╗")
        table.add("║ ${title.padEnd(col1, ' ')} ║           SCORES            ║")
        table.add("╠═${"═".padEnd(col1, '═')}═╬═ prev ══╤══ Δ ══╤══ ${BLACK_BOLD}total$RESET ══╣")

        players.forEachIndexed { index, player ->
            // Convert scores to string with 2 decimals, padded to fit the column width
            val score = scores[index]
            // Numbers are right-aligned with padStart so the decimal points line up within each
            // column.
            val prev = "%.2f".format(score.prev(0.05f))
            val delta = "%.2f".format(score.delta(0.05f))
            val current = "%.2f".format(score.score(0.05f))

            // Construct table row
            val row =
                "║ ${player.displayName.padEnd(col1, ' ')}" +
                        " ║ ${prev.padStart(col2, ' ')} │ ${delta.padStart(col3, ' ')} │" +
                        " $BLACK_BOLD${current.padStart(col4, ' ')}$RESET ║"
            table.add(row)
            if (index < players.size - 1) {
                val separator = "╟─${"".padEnd(col1, '─')}─╫─────────┼───────┼───────────╢"
                table.add(separator)
            }
        }
        table.add("╚═${"═".padEnd(col1, '═')}═╩═════════╧═══════╧═══════════╝")
        println(table.joinToString(separator="\n"))
    }

    /**
     * Prints per player the current bid.
     */
    private fun printBids(bids: Map<Player, RikType>) {
        val title = "Biedingen"

        // There are 2 columns, for a total of 3 separators, and all must have a padding of 1.
        // Column 1 will hold the longest player name
        // Column 2 will be the bid (this will always be 10)
        val players = bids.map { it.key }
        // The !! throws if no bids are given, so at least one bid must exist before this is
        // called.
        val longestPlayer = players.maxByOrNull { it.displayName.length }!!

        val col1 = longestPlayer.displayName.length + 2
        val col2 = 10
        // The title line spans both columns; for example, a longest name of 5 gives col1 = 7 and
        // totalLength = 17.
        val totalLength = col1 + col2

        val table = mutableListOf<String>()
        table.add("╔═${"".padEnd(totalLength, '═')}═╗")
        table.add("║ ${title.padEnd(totalLength, ' ')} ║")

        val div = "╠═${"".padEnd(col1, '═')}═╤${"".padEnd(col2 - 1, '═')}╣"
        table.add(div)

        bids.toList().forEachIndexed { index, bid ->
            val playerName = bid.first.displayName
            val currentBid = bid.second.desc

            // Construct table row
            val rown = "║ ${playerName.padEnd(col1, ' ')} │ ${currentBid.padEnd(col2 - 3, ' ')} ║"
            table.add(rown)

            if (index < bids.size - 1) {
                val separator = "╟─${"".padEnd(col1, '─')}─┼${"".padEnd(col2 - 1, '─')}╢"
                table.add(separator)
            }
        }

        val barx = "╚═${"".padEnd(col1, '═')}═╧${"".padEnd(col2 - 1, '═')}╝"
        table.add(barx)
        println(table.joinToString(separator="\n"))
    }

    /**
     * Prints each bid choice as its uniqueId and description, which tells the player which id to
     * enter.
     */
    private fun printOptions(options: List<RikType>) =
        println(options.map { "${it.uniqueId}:${it.desc}" }.joinToString(separator = "  "))

    /**
     * Passes straight through to the RikView default, adding nothing of its own.
     */
    override suspend fun debug(logProvider: () -> String) {
        super.debug(logProvider)
    }
}
