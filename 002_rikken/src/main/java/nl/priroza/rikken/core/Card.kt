/*
 * Models a playing card and maps suits and ranks to the short text shown on screen.
 */
package nl.priroza.rikken.core

data class Card(val rank: Rank, val suit: Suit) {
    fun display(): String {
        val r = rank.symbol()
        val s = suit.symbol()
        // The suit symbol comes first, then the rank, padded to three characters so one-character
        // ranks line up with "10".
        return "$s$r".padEnd(3, ' ')
    }
}

fun Suit.symbol() = when (this) {
    Suit.Hearts -> "\u2661"   // white heart
    Suit.Diamonds -> "\u2662" // white diamond
    Suit.Clubs -> "\u2663"    // black club
    Suit.Spades -> "\u2660"   // black spade
}

fun Rank.symbol() = when (this) {
    Rank.Ace -> "A"
    Rank.Two -> "2"
    Rank.Three -> "3"
    Rank.Four -> "4"
    Rank.Five -> "5"
    Rank.Six -> "6"
    Rank.Seven -> "7"
    Rank.Eight -> "8"
    Rank.Nine -> "9"
    Rank.Ten -> "10"
    Rank.Jack -> "J"
    Rank.Queen -> "Q"
    Rank.King -> "H"
}
