/*
 * Sorts the given cards once, on first use, grouped by suit with ranks ascending inside each suit.
 */
package nl.priroza.rikken.core

class Hand(cards: List<Card>) {

    val sorted by lazy {
        cards
            .sortedBy { it.rank }
            .sortedBy { it.suit }
    }

    val size get() = sorted.size
    operator fun minus(card: Card) = sorted.minus(card)
    operator fun plus(card: Card) = sorted.plus(card)
    override fun toString(): String = sorted.joinToString("|") { it.display() }
}
