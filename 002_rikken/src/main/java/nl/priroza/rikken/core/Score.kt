package nl.priroza.rikken.core

/**
 * An empty score by default. Updates produce copies through plus.
 */
data class Score(val total: Int = 0, val won: Int = 0, val history: List<RoundResult> = emptyList())
