/*
 * Lists the four suits a card can belong to.
 */
package nl.priroza.rikken.core

enum class Suit { Clubs, Diamonds, Spades, Hearts }
