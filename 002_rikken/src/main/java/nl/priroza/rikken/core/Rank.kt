package nl.priroza.rikken.core

/**
 * Ordered from low to high, so the natural order ranks the cards of a trick.
 */
enum class Rank { Two, Three, Four, Five, Six, Seven, Eight, Nine, Ten, Jack, Queen, King, Ace }
