/*
 * Records the amount one round added to a score.
 */
package nl.priroza.rikken.core

data class RoundResult(val amount: Int)
