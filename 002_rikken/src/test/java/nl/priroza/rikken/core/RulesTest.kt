/*
 * Tests the rules without any view: folding events through RikGameState, bidding with BidManager,
 * allowed bids from RikTypeRules, tricks in Round, selection in RikSettings, scoring in
 * ScoreKeeper, and input parsing in DefaultRikController. Each on(event) returns the next state
 * and is assigned back, so the tests build a game by folding events. settle plays a whole round
 * with a known deck and returns the Settling state, whose score changes are then compared with
 * fixed numbers. Several tests play cards on a Round directly; a play out of turn leaves the turn
 * unchanged.
 */
package nl.priroza.rikken.core

import nl.priroza.rikken.core.Rank.Ace
import nl.priroza.rikken.core.Rank.King
import nl.priroza.rikken.core.Rank.Queen
import nl.priroza.rikken.core.Suit.Clubs
import nl.priroza.rikken.core.Suit.Diamonds
import nl.priroza.rikken.core.Suit.Hearts
import nl.priroza.rikken.core.Suit.Spades
import nl.priroza.rikken.core.game.Actions
import nl.priroza.rikken.core.game.BidManager
import nl.priroza.rikken.core.game.DefaultRikController
import nl.priroza.rikken.core.game.RikSettings
import nl.priroza.rikken.core.game.ScoreKeeper
import nl.priroza.rikken.core.game.Setting
import nl.priroza.rikken.core.game.State
import nl.priroza.rikken.core.internal.RikGameState
import nl.priroza.rikken.core.internal.RikTypeRules
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RulesTest {

    /**
     * Seats in order a, b, c, d; the other values are the same players looked up by id.
     */
    private val players = Players(arrayOf("a", "b", "c", "d"))
    private val a = players.withId("a")
    private val b = players.withId("b")
    private val c = players.withId("c")
    private val d = players.withId("d")

    private fun card(rank: Rank, suit: Suit) = Card(rank, suit)
    private fun hand(vararg cards: Card) = Hand(cards.toList())

    /** Plays a round of Deck.suited(), where each player holds one suit: a hearts, b spades, c clubs, d diamonds. */
    private fun settle(bids: List<RikType>, start: (RikSettings) -> RikEvent): State.Settling {
        // Joins all four players and deals the fixed deck. Each bid is made by the player
        // currently on turn, so the bid list runs in seat order from the first bidder.
        var game = RikGameState()
        players.forEach { game = game.on(RikEvent.Join.Joined(it.id, it.displayName)) }
        game = game.on(RikEvent.Dealt(Deck.suited()))
        bids.forEach { game = game.on(RikEvent.Bid.Ok(game.currentPlayer!!, it)) }
        // The start event is built from the settings after bidding, so it can name the chosen bid.
        game = game.on(start(game.settings))
        while (game.state is State.Playing) {
            val player = game.currentPlayer!!
            // Each player on turn plays its first allowed card, until the state leaves Playing.
            game = game.on(RikEvent.Play.Ok(player, game.round.allowedCardsFor(game.handOf(player)).first()))
        }
        // Fails the test unless the round ended in Settling.
        return assertIs(game.state)
    }

    /**
     * After a single round each player's total is that round's change.
     */
    private fun State.Settling.deltas() = scoreKeeper.scores().map { it.total }

    @Test
    fun `a deal gives each player thirteen cards of one full deck`() {
        var game = RikGameState()
        players.forEach { game = game.on(RikEvent.Join.Joined(it.id, it.displayName)) }
        // Dealt() without a deck deals a shuffled one.
        game = game.on(RikEvent.Dealt())
        val hands = players.all().map { game.handOf(it).sorted }
        assertTrue(hands.all { it.size == 13 })
        // Fifty-two distinct cards over four hands of thirteen means one full deck with no card
        // repeated.
        assertEquals(52, hands.flatten().toSet().size)
    }

    @Test
    fun `bids go round, a higher bid sends the outbid back and four passes give Mieen`() {
        // a bids Rik and b outbids it with RikBeter, so a's bid goes back to None and a must bid
        // again.
        val bids = BidManager(players, 0)
        bids += a to RikType.Rik
        bids += b to RikType.RikBeter
        assertEquals(RikType.None, bids.bidOf("a"))
        // It is c's turn, not d's, so d's pass is not recorded.
        bids += d to RikType.Pas
        assertEquals(RikType.None, bids.bidOf("d"))
        bids += c to RikType.Pas
        bids += d to RikType.Pas
        // c and d pass, so the turn comes back to the outbid a. When a passes too, bidding is
        // settled with b's RikBeter.
        assertEquals(a, bids.getCurrentPlayer())
        bids += a to RikType.Pas
        assertTrue(bids.areSettled)
        assertEquals(RikType.RikBeter, bids.bidOf("b"))

        // Piek and Misere do not outbid each other, so b's and c's bids both stand.
        val side = BidManager(players, 1)
        side += b to RikType.Piek
        side += c to RikType.Misere
        assertEquals(listOf(RikType.None, RikType.Piek, RikType.Misere), listOf("a", "b", "c").map { side.bidOf(it) })

        // After a full lap the turn still goes on from the last bidder: c, not the outbid a.
        val lap = BidManager(players, 3)
        lap += d to RikType.Pas
        lap += a to RikType.Rik
        lap += b to RikType.Solo10
        assertEquals(c, lap.getCurrentPlayer())

        // Four passes turn the last pass, d's, into Mieen.
        val pass = BidManager(players, 0)
        players.forEach { pass += it to RikType.Pas }
        assertTrue(pass.areSettled)
        assertEquals(RikType.Mieen, pass.bidOf("d"))
    }

    @Test
    fun `allowed bids beat the highest bid and need their plain bid first`() {
        val none = players.all().associateWith { RikType.None }
        // With no bids yet, Pas comes first and Rik is offered. RikBeter needs a Rik before it,
        // and Mieen needs three passes.
        val first = RikTypeRules.allowed(none)
        assertEquals(RikType.Pas, first.first())
        assertTrue(RikType.Rik in first && RikType.RikBeter !in first && RikType.Mieen !in first)

        // An allowed bid must beat the highest bid, so Rik is gone after a Rik.
        val afterRik = RikTypeRules.allowed(none + (a to RikType.Rik))
        assertTrue(RikType.RikBeter in afterRik && RikType.Rik !in afterRik)

        // Piek can still be joined by another Piek or a Misere.
        val afterPiek = RikTypeRules.allowed(none + (a to RikType.Piek))
        assertTrue(RikType.Piek in afterPiek && RikType.Misere in afterPiek && RikType.RikBeter !in afterPiek)

        // With three passes the fourth player may not pass: Mieen comes first in its options.
        val threePasses = RikTypeRules.allowed(mapOf(a to RikType.Pas, b to RikType.Pas, c to RikType.Pas, d to RikType.None))
        assertEquals(RikType.Mieen, threePasses.first())
        assertFalse(RikType.Pas in threePasses)
    }

    @Test
    fun `players confess the led suit, troef takes the trick and the winner leads next`() {
        // Solo with hearts as troef; a leads.
        val solo = Round(Setting.Solo(a, Hearts, RikType.Solo10, 10), 0, players)
        assertEquals(a, solo.getCurrentPlayer())
        solo.play(a, card(Rank.Two, Clubs)) {}
        // Clubs were led, so a hand that holds clubs may only play clubs.
        assertEquals(listOf(card(Rank.Five, Clubs)), solo.allowedCardsFor(hand(card(Rank.Five, Clubs), card(Rank.Three, Hearts))))
        // With no clubs in hand, any card may be played.
        assertEquals(2, solo.allowedCardsFor(hand(card(Rank.Four, Diamonds), card(Rank.Three, Hearts))).size)
        // c plays out of turn, and the turn stays with b.
        solo.play(c, card(Ace, Clubs)) {}
        assertEquals(b, solo.getCurrentPlayer())
        solo.play(b, card(Rank.Three, Hearts)) {}
        solo.play(c, card(Ace, Clubs)) {}
        solo.play(d, card(Rank.Nine, Clubs)) {}
        // b's three of hearts is troef and beats the ace of the led suit. b then leads the next
        // trick.
        assertEquals(b, solo.lastBattle()!!.winner())
        assertEquals(b, solo.getCurrentPlayer())

        // With no troef, only the led suit counts. c's three of clubs beats a's two, and the aces
        // of other suits do not count.
        val noTroef = Round(Setting.NoRik(listOf(a), emptyList(), RikType.Piek), 0, players)
        listOf(a to card(Rank.Two, Clubs), b to card(Ace, Diamonds), c to card(Rank.Three, Clubs), d to card(Ace, Spades))
            .forEach { (player, card) -> noTroef.play(player, card) {} }
        assertEquals(c, noTroef.getCurrentPlayer())
    }

    @Test
    fun `the mate must be played on its suit and makes its holder the maat`() {
        val setting = Setting.Rik(a, Hearts, card(Ace, Spades), RikType.Rik)
        val rik = Round(setting, 0, players)
        rik.play(a, card(Rank.Two, Spades)) {}
        // Spades were led and the mate is the ace of spades, so its holder must play it rather
        // than another spade.
        assertEquals(listOf(card(Ace, Spades)), rik.allowedCardsFor(hand(card(Rank.Five, Spades), card(Ace, Spades))))
        rik.play(b, card(Ace, Spades)) {}
        // The Setting object itself now records b as the maat.
        assertEquals(b, setting.maat)
    }

    @Test
    fun `in Mieen spades are held back early while another suit remains`() {
        val mieen = Round(Setting.Mieeen(RikType.Mieen), 0, players)
        // In Mieen a spade may not be played while another suit is in hand.
        assertEquals(listOf(card(Rank.Three, Clubs)), mieen.allowedCardsFor(hand(card(Rank.Two, Spades), card(Rank.Three, Clubs))))
        // A hand of only spades may still play them.
        assertEquals(1, mieen.allowedCardsFor(hand(card(Rank.Two, Spades))).size)
        mieen.play(a, card(Rank.Two, Diamonds)) {}
        // After a diamond is led, a hand without diamonds is still kept from spades.
        assertEquals(listOf(card(Rank.Three, Clubs)), mieen.allowedCardsFor(hand(card(Rank.Five, Spades), card(Rank.Three, Clubs))))
    }

    @Test
    fun `the rikker asks a missing high card of a suit that is neither troef nor excluded`() {
        // Spades lacks its ace, so aces are asked, and the suits whose ace a holds (clubs,
        // diamonds) are excluded under hearts.
        val aces = hand(card(Ace, Clubs), card(Ace, Diamonds), card(Rank.Two, Spades))
        val normal = assertIs<Actions.ConfirmRik.Normal>(RikSettings(mapOf(a to RikType.Rik, b to RikType.Pas), mapOf(a to aces)).generateActions())
        assertEquals(listOf(Clubs, Diamonds), normal.excludes[Hearts])
        val threeAces = hand(card(Ace, Clubs), card(King, Clubs), card(Ace, Diamonds), card(Ace, Spades))
        // Every suit other than troef has its ace, so kings are asked, and clubs, where a holds
        // the king, is excluded.
        val kings = assertIs<Actions.ConfirmRik.Normal>(RikSettings(mapOf(a to RikType.Rik), mapOf(a to threeAces)).generateActions())
        assertEquals(listOf(Clubs), kings.excludes[Hearts])
        val aceKings = listOf(Clubs, Diamonds, Spades).flatMap { listOf(card(Ace, it), card(King, it)) } + card(Queen, Spades)
        // Aces and kings are all held, so queens are asked, and only spades, with its queen, is
        // excluded.
        val queens = assertIs<Actions.ConfirmRik.Normal>(RikSettings(mapOf(a to RikType.Rik), mapOf(a to Hand(aceKings))).generateActions())
        assertEquals(listOf(Spades), queens.excludes[Hearts])

        // Creates a Rik with hearts as troef and spades as mate suit. The mate becomes the highest
        // spade a lacks.
        fun mate(vararg cards: Card) = RikSettings(mapOf(a to RikType.Rik), mapOf(a to hand(*cards)))
            .create(RikEvent.Start.Rik(a, Hearts, Spades, RikType.Rik))
        assertEquals(card(Ace, Spades), assertIs<Setting.Rik>(mate(card(King, Spades))).mate)
        assertEquals(card(King, Spades), assertIs<Setting.Rik>(mate(card(Ace, Spades))).mate)
        assertEquals(card(Queen, Spades), assertIs<Setting.Rik>(mate(card(Ace, Spades), card(King, Spades))).mate)
        // Holding the ace, king and queen of spades leaves no spade to ask, so the setting is
        // Invalid.
        assertEquals(Setting.Invalid, mate(card(Ace, Spades), card(King, Spades), card(Queen, Spades)))
        // A mate suit equal to the troef suit gives Invalid.
        assertEquals(Setting.Invalid, RikSettings(mapOf(a to RikType.Rik), mapOf(a to aces)).create(RikEvent.Start.Rik(a, Clubs, Clubs, RikType.Rik)))
        val beter = RikSettings(mapOf(a to RikType.RikBeter), mapOf(a to aces)).create(RikEvent.Start.Rik(a, Spades, Clubs, RikType.RikBeter))
        // For RikBeter the troef is hearts, even though the event asks for spades.
        assertEquals(Hearts, assertIs<Setting.Rik>(beter).troef)
    }

    @Test
    fun `the highest kind of bid decides what is confirmed`() {
        // Bids are paired with players in seat order, and hands are empty.
        fun action(vararg bids: RikType) = RikSettings(players.all().zip(bids).toMap(), emptyMap()).generateActions()
        // Misere ranks above Piek, so no Rik is confirmed, with Misere as its type.
        assertEquals(Actions.ConfirmNoRik(RikType.Misere), action(RikType.Pas, RikType.Misere, RikType.Piek, RikType.Pas))
        assertEquals(Actions.ConfirmRik.Solo(b, RikType.Solo10), action(RikType.Pas, RikType.Solo10, RikType.Pas, RikType.Pas))
        assertEquals(Actions.ConfirmMieen, action(RikType.Pas, RikType.Pas, RikType.Pas, RikType.Mieen))
    }

    @Test
    fun `scores settle rik, solo, piek, misere and mieen`() {
        val pas = RikType.Pas
        // From the deck each player holds one suit, so the ace of spades is b's. a and b win 10
        // each, c and d lose 10; the sum is 0.
        val rik = settle(listOf(RikType.Rik, pas, pas, pas)) { RikEvent.Start.Rik(a, Hearts, Spades, RikType.Rik) }
        assertEquals(listOf(10, 10, -10, -10), rik.deltas())

        val solo = settle(listOf(RikType.Solo10, pas, pas, pas)) { RikEvent.Start.Solo(a, Hearts, RikType.Solo10) }
        // a's Solo10 with all the hearts: a gains 54, which is 3 × 18 paid by the others.
        assertEquals(listOf(54, -18, -18, -18), solo.deltas())

        val piek = settle(listOf(RikType.Piek, pas, pas, pas)) { RikEvent.Start.NoRik(RikType.Piek) }
        // The Piek round ends after two tricks. a loses 12 and the others gain 4 each, again
        // summing to 0.
        assertEquals(2, piek.round.battles().size)
        assertEquals(listOf(-12, 4, 4, 4), piek.deltas())

        val misere = settle(listOf(pas, RikType.Misere, pas, pas)) { RikEvent.Start.NoRik(RikType.Misere) }
        // Misere plays all 13 tricks. b gains 12, which is 3 × 4 from the others.
        assertEquals(13, misere.round.battles().size)
        assertEquals(listOf(-4, 12, -4, -4), misere.deltas())

        val mieen = settle(listOf(pas, pas, pas, pas)) { RikEvent.Start.Mieen }
        // Mieen: a loses 6 and the other three gain 2 each.
        assertEquals(listOf(-6, 2, 2, 2), mieen.deltas())

        // A round in which no card was played is refused by the ScoreKeeper.
        assertFailsWith<IllegalArgumentException> { ScoreKeeper() += Round(Setting.Mieeen(RikType.Mieen), 0, players) }
    }

    @Test
    fun `the controller refuses unknown bids, suits and cards`() {
        val controller = DefaultRikController()
        assertIs<RikEvent.Bid.Invalid>(controller.bid(a, "abc"))
        // Text and out-of-range numbers are both refused. "2" is Rik.
        assertIs<RikEvent.Bid.Invalid>(controller.bid(a, "99"))
        assertEquals(RikEvent.Bid.Ok(a, RikType.Rik), controller.bid(a, "2"))

        val normal = Actions.ConfirmRik.Normal(a, RikType.Rik, mapOf(Hearts to listOf(Clubs)))
        // For RikBeter the troef comes back as hearts, whatever the input.
        assertEquals(RikEvent.Confirm.Troef(Hearts), controller.troef("x", Actions.ConfirmRik.Normal(a, RikType.RikBeter, emptyMap())))
        assertIs<RikEvent.Confirm.Invalid>(controller.troef("x", normal))
        // The troef suit and an excluded suit are refused as mate. "S" in capitals is still read
        // as spades.
        assertIs<RikEvent.Confirm.Invalid>(controller.maat("h", normal, Hearts))
        assertIs<RikEvent.Confirm.Invalid>(controller.maat("k", normal, Hearts))
        assertEquals(RikEvent.Confirm.Maat(Spades), controller.maat("S", normal, Hearts))

        val round = Round(Setting.Mieeen(RikType.Mieen), 0, players)
        val cards = hand(card(Rank.Two, Spades), card(Rank.Three, Clubs))
        // Card numbers count from 1 over the allowed cards. Only the three of clubs is allowed
        // here, so "2" and "0" are refused.
        assertEquals(RikEvent.Play.Ok(a, card(Rank.Three, Clubs)), controller.play(round, a, cards, "1"))
        assertIs<RikEvent.Play.Invalid>(controller.play(round, a, cards, "2"))
        assertIs<RikEvent.Play.Invalid>(controller.play(round, a, cards, "0"))

        // "Y" and "1" ask for another round. Any other answer, such as "exit" or "later", stops.
        assertEquals(listOf(RikEvent.NogEinMal, RikEvent.NogEinMal, RikEvent.Stop, RikEvent.Stop), listOf("Y", "1", "exit", "later").map(controller::again))
    }
}
