/*
 * Runs the console game through main() with scripted lines on standard input and checks the text
 * it prints. captured swaps System.in and System.out for one run, restores them afterwards and
 * strips the colour codes, so the assertions read plain text. Most tests let the input run out
 * after a given point and look only at what was printed up to there. The last test builds its own
 * RikGame, so that it can also see the message handed to onFailure.
 */
package nl.priroza.rikken

import kotlinx.coroutines.runBlocking
import nl.priroza.rikken.cmd.ConsoleRikView
import nl.priroza.rikken.core.game.DefaultRikController
import nl.priroza.rikken.core.game.RikGame
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Plays the console game from its start, with scripted lines as standard input.
 */
class ConsoleGameTest {

    /**
     * Seat order p1 to p4; summary() also uses these names to find each player's row.
     */
    private val names = listOf("Ann", "Bob", "Cor", "Dirk")

    // Ann bids Rik, the others pass, troef hearts; one of the mate suits is taken, the other
    // lines are refused as cards; then the first allowed card every turn.
    private val rikRound = listOf("2", "1", "1", "1", "h", "k", "r", "s") + List(52) { "1" }

    /**
     * Standard input gets the lines joined by newlines plus a final newline, so the last line is
     * also read as a whole line. The finally block puts back the real streams even when the game
     * throws.
     */
    private fun captured(lines: List<String>, block: suspend () -> Unit): String {
        val out = ByteArrayOutputStream()
        val stdin = System.`in`
        val stdout = System.out
        System.setIn(ByteArrayInputStream(lines.joinToString("\n", postfix = "\n").toByteArray()))
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            runBlocking { block() }
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        return out.toString("UTF-8").replace(Regex("\u001B\\[[;\\d]*m"), "")
    }

    private fun console(vararg lines: String) = console(lines.toList())
    private fun console(lines: List<String>) = captured(lines) { main() }

    /**
     * Counts overlapping matches, because windowed steps one character at a time:
     * "aaa".count("aa") is 2.
     */
    private fun String.count(part: String) = windowed(part.length).count { it == part }

    /** The prev, Δ and total of each player in the last summary. */
    private fun summary(out: String): List<List<Double>> = out.substringAfterLast("SUMMARY").lines()
        .filter { line -> names.any { line.startsWith("║ $it ") } }
        .map { line -> Regex("-?\\d+\\.\\d\\d").findAll(line).map { it.value.toDouble() }.toList() }

    @Test
    fun `seats players, refuses a blank name and says goodbye at end of input`() {
        // The blank second answer is refused and p2 is asked again. Only two players are seated,
        // so the game never starts, and the run ends when the input runs out.
        val out = console("Ann", "", "Bob")
        assertTrue("Please enter p1's name" in out && "Please enter p4's name" in out)
        assertTrue("Please enter a name" in out)
        assertEquals(2, out.count("Please enter p2's name"))
        assertFalse("Welcome" in out)
        assertTrue(out.trimEnd().endsWith("Thank you, bye bye"))
    }

    @Test
    fun `the fourth player starts a deal of thirteen cards each`() {
        val out = console(names)
        assertTrue(out.indexOf("Welcome to Rikken") < out.indexOf("SHUFFLING"))
        assertTrue(out.indexOf("SHUFFLING") < out.indexOf("BIEDEN"))
        // Thirteen cards in Ann's row are separated by twelve "│" marks.
        assertEquals(12, out.lines().first { it.startsWith("║ Ann ║") }.count("│"))
    }

    @Test
    fun `bidding refuses text, asks the same player again and offers Mieen after three passes`() {
        // "abc" is refused and Ann is asked again. Her "1" and the next two make three passes,
        // which leaves Dirk as the last to bid.
        val out = console(names + listOf("abc", "1", "1", "1"))
        assertTrue("Unknown option abc, please try again" in out)
        assertEquals(2, out.count("What do you want to do Ann?"))
        // Only the text after Cor's prompt is checked, so the Mieen option found there belongs to
        // Dirk's turn.
        val dirk = out.substringAfter("What do you want to do Cor?")
        assertTrue(dirk.lines().any { it.startsWith("18:Mieen  ") })
        assertTrue("What do you want to do Dirk?" in dirk)
    }

    @Test
    fun `a rik names troef, then a mate that is not troef`() {
        // The first eight lines cover the bid, the three passes, the troef and the three mate
        // answers, so no card is played.
        val out = console(names + rikRound.take(8))
        assertTrue("SELECTING" in out)
        assertTrue("Unknown troef h" !in out && "What's your Troef Ann?" in out)
        // The line after the troef prompt lists the mate suits. Hearts, now troef, must not be
        // among them.
        val mateOptions = out.substringAfter("What's your Troef Ann?").lines()[1]
        assertFalse("H(arten" in mateOptions)
        assertTrue("What's your Mate Ann?" in out)
        assertTrue("PLAYING" in out && "♡ met" in out)
    }

    @Test
    fun `selecting asks only what the bid needs and refuses unknown suits`() {
        // Bob's RikBeter outbids Ann's Rik. Then Cor, Dirk and Ann pass. RikBeter needs no troef
        // question, and "x" is refused as a mate.
        val beter = console(names + listOf("2", "3", "1", "1", "1", "x", "k", "r", "s"))
        assertFalse("What's your Troef" in beter)
        assertTrue("Unknown maat x, plase try again" in beter && "PLAYING" in beter)

        // Solo: "x" is refused as troef, and "s" makes spades troef with no mate asked.
        val solo = console(names + listOf("6", "1", "1", "1", "x", "s"))
        assertTrue("Unknown troef x, plase try again" in solo)
        assertFalse("What's your Mate" in solo)
        assertTrue("♠ troef" in solo)

        // Piek needs neither troef nor mate, so play starts straight after the bids.
        val piek = console(names + listOf("4", "1", "1", "1"))
        assertFalse("What's your" in piek)
        assertTrue("PLAYING" in piek && "Piek (Ann)" in piek)

        // Three passes leave Dirk with option 18, Mieen, which starts play.
        val mieen = console(names + listOf("1", "1", "1", "18"))
        assertTrue("PLAYING" in mieen && "Mieën :(" in mieen)
    }

    @Test
    fun `playing refuses a card outside the options and the trick's winner leads next`() {
        // "99" is refused, so Ann is asked twice before Bob's first turn.
        val out = console(names + listOf("4", "1", "1", "1", "99", "1", "1", "1", "1"))
        assertTrue("Not allowed 99" in out)
        assertEquals(2, out.substringBefore("Select your next Card Bob").count("> Select your next Card Ann"))
        // After four cards, the turn marker in the last table must sit on the row that shows one
        // trick, the row of the trick's winner.
        val marked = out.substringAfterLast("/13 |").lines().first { "> " in it }
        assertTrue("║ 1     │" in marked, marked)
    }

    @Test
    fun `after thirteen tricks the summary settles the round`() {
        // Each refused line asks again for a card, so prompts minus refusals must equal 52 plays.
        val out = console(names + rikRound)
        assertEquals(52, out.count("Select your next Card") - out.count("Unknown option"))
        assertTrue("║ Finish " in out)
        assertTrue("RONDE 1" in out && "Play another round? (y/n)" in out)
        val rows = summary(out)
        assertEquals(4, rows.size)
        // The round's changes balance out, and each total is the previous score plus the change.
        assertEquals(0.0, rows.sumOf { it[1] }, 0.001)
        rows.forEach { (prev, delta, total) -> assertEquals(prev + delta, total, 0.001) }
    }

    @Test
    fun `yes deals again with the next seat first and carries the scores, no ends the game`() {
        // "y" starts a second deal. Bob bids first there, and the same scripted answers play it
        // out.
        val out = console(names + rikRound + "y" + listOf("1", "2", "1", "1", "1", "h", "k", "r", "s") + List(52) { "1" })
        val second = out.substringAfterLast("SHUFFLING")
        assertTrue(second.indexOf("What do you want to do Bob?") < second.indexOf("What do you want to do Cor?"))
        assertTrue("RONDE 2" in second)
        val first = summary(out.substringBefore("Play another round?"))
        // Each player's previous score in round 2 equals that player's total after round 1, row by
        // row.
        summary(second).forEachIndexed { i, row -> assertEquals(first[i][2], row[0], 0.001) }

        var ended: String? = null
        // onSuccess reads one line for each prompt and answers as the named player. When no player
        // is named, as when asking to play again, the answer comes from "Player 1". Answering "n"
        // ends the game through onFailure.
        val stop = captured(names + rikRound + "n") {
            val game = RikGame(ConsoleRikView(), DefaultRikController())
            game.registerHandlers({ rikGame, player -> rikGame.onCommand(player?.id ?: "Player 1", readLine()) }, { ended = it })
            names.forEachIndexed { seat, name -> game.onJoin("$seat", "$seat", name) }
        }
        assertEquals("Game over", ended)
        // No second deal starts after "n".
        assertEquals(1, stop.count("SHUFFLING"))
    }
}
