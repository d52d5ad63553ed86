/*
 * Builds and holds a mutable list of 52 playing cards, either generated in the init block or
 * replaced by one of two fixed orderings from the companion factories. Every construction runs
 * init, which appends to whatever list was passed in, so the factories clear that list before
 * adding their own cards. The two shuffling paths differ in ownership: one returns a reshuffled
 * copy and leaves the deck untouched, the other reorders the deck's own list and returns the same
 * instance.
 */
package nl.priroza.rikken.core

import java.util.Collections
import nl.priroza.rikken.core.Rank.*
import nl.priroza.rikken.core.Suit.*

class Deck(val cards: ArrayList<Card> = ArrayList()) {

    companion object {
        /**
         * Returns a deck in suit order: Hearts, Spades, Clubs, then Diamonds, each running from
         * Two up to Ace, so index 0 is Two of Hearts and index 51 is Ace of Diamonds.
         */
        fun fake(): Deck {
            return Deck().apply {
                // Without this clear, the 52 cards appended by init would stay in front and the
                // deck would hold 104 cards.
                this.cards.clear()
                this.cards.addAll(
                    arrayListOf(
                        Card(Two, Hearts),
                        Card(Three, Hearts),
                        Card(Four, Hearts),
                        Card(Five, Hearts),
                        Card(Six, Hearts),
                        Card(Seven, Hearts),
                        Card(Eight, Hearts),
                        Card(Nine, Hearts),
                        Card(Ten, Hearts),
                        Card(Jack, Hearts),
                        Card(Queen, Hearts),
                        Card(King, Hearts),
                        Card(Ace, Hearts),
                        Card(Two, Spades),
                        Card(Three, Spades),
                        Card(Four, Spades),
                        Card(Five, Spades),
                        Card(Six, Spades),
                        Card(Seven, Spades),
                        Card(Eight, Spades),
                        Card(Nine, Spades),
                        Card(Ten, Spades),
                        Card(Jack, Spades),
                        Card(Queen, Spades),
                        Card(King, Spades),
                        Card(Ace, Spades),
                        Card(Two, Clubs),
                        Card(Three, Clubs),
                        Card(Four, Clubs),
                        Card(Five, Clubs),
                        Card(Six, Clubs),
                        Card(Seven, Clubs),
                        Card(Eight, Clubs),
                        Card(Nine, Clubs),
                        Card(Ten, Clubs),
                        Card(Jack, Clubs),
                        Card(Queen, Clubs),
                        Card(King, Clubs),
                        Card(Ace, Clubs),
                        Card(Two, Diamonds),
                        Card(Three, Diamonds),
                        Card(Four, Diamonds),
                        Card(Five, Diamonds),
                        Card(Six, Diamonds),
                        Card(Seven, Diamonds),
                        Card(Eight, Diamonds),
                        Card(Nine, Diamonds),
                        Card(Ten, Diamonds),
                        Card(Jack, Diamonds),
                        Card(Queen, Diamonds),
                        Card(King, Diamonds),
                        Card(Ace, Diamonds)
                    )
                )
            }
        }

        /**
         * Returns a deck in rank order: each rank from Two to Ace appears four times in a row, as
         * Hearts, Spades, Clubs, Diamonds, so index 4 is Three of Hearts.
         */
        fun suited(): Deck {
            return Deck().apply {
                // Same reason as in fake: removes the cards that init already added.
                this.cards.clear()
                this.cards.addAll(
                    arrayListOf(
                        Card(Two, Hearts),
                        Card(Two, Spades),
                        Card(Two, Clubs),
                        Card(Two, Diamonds),
                        Card(Three, Hearts),
                        Card(Three, Spades),
                        Card(Three, Clubs),
                        Card(Three, Diamonds),
                        Card(Four, Hearts),
                        Card(Four, Spades),
                        Card(Four, Clubs),
                        Card(Four, Diamonds),
                        Card(Five, Hearts),
                        Card(Five, Spades),
                        Card(Five, Clubs),
                        Card(Five, Diamonds),
                        Card(Six, Hearts),
                        Card(Six, Spades),
                        Card(Six, Clubs),
                        Card(Six, Diamonds),
                        Card(Seven, Hearts),
                        Card(Seven, Spades),
                        Card(Seven, Clubs),
                        Card(Seven, Diamonds),
                        Card(Eight, Hearts),
                        Card(Eight, Spades),
                        Card(Eight, Clubs),
                        Card(Eight, Diamonds),
                        Card(Nine, Hearts),
                        Card(Nine, Spades),
                        Card(Nine, Clubs),
                        Card(Nine, Diamonds),
                        Card(Ten, Hearts),
                        Card(Ten, Spades),
                        Card(Ten, Clubs),
                        Card(Ten, Diamonds),
                        Card(Jack, Hearts),
                        Card(Jack, Spades),
                        Card(Jack, Clubs),
                        Card(Jack, Diamonds),
                        Card(Queen, Hearts),
                        Card(Queen, Spades),
                        Card(Queen, Clubs),
                        Card(Queen, Diamonds),
                        Card(King, Hearts),
                        Card(King, Spades),
                        Card(King, Clubs),
                        Card(King, Diamonds),
                        Card(Ace, Hearts),
                        Card(Ace, Spades),
                        Card(Ace, Clubs),
                        Card(Ace, Diamonds)
                    )
                )
            }
        }
    }

    // Runs for every constructor call, including a deck built from a caller's list, which then
    // grows by 52 cards.
    init {
        for(i in 0..51){
            // Suit and rank are picked by independent modulo indexes, so the 52 pairs are distinct
            // only when the two enum sizes share no factor. With 4 suits and 13 ranks, i = 13
            // gives suit index 1 and rank index 0, and the pattern repeats only after 52 steps.
            val suit = Suit.values()[(i % Suit.values().size)]
            val rank = Rank.values()[(i % Rank.values().size)]
            this.cards.add(Card(rank, suit))
        }
    }
    // Returns a new shuffled list, and cards keeps its order.
    fun shuffle(): List<Card>{
        return this.cards.shuffled()
    }

    fun shuffled(): Deck {
        // Reorders cards in place, so every holder of this list sees the change; returning this
        // allows chaining such as Deck().shuffled().cards.
        Collections.shuffle(cards)
        return this
    }
}
