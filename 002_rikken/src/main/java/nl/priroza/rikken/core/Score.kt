/*
 * Accumulates a running total, a count of positive results, and their history. The extensions
 * treat a null Score as zero and scale by a price per slag.
 */
package nl.priroza.rikken.core

data class Score(val total: Int = 0, val won: Int = 0, val history: List<RoundResult> = emptyList())

fun Score?.score(pricePerSlag: Float): Float = current * pricePerSlag
fun Score?.prev(pricePerSlag: Float): Float = prev * pricePerSlag
fun Score?.delta(pricePerSlag: Float): Float = delta * pricePerSlag

val Score?.current: Int get() = this?.total ?: 0
val Score?.delta: Int get() = this?.history?.lastOrNull()?.amount ?: 0
/**
 * Example: a total of 7 whose last result was +3 gives prev 4.
 */
val Score?.prev: Int get() = (this?.total ?: 0) - (this?.delta ?: 0)

operator fun Score?.plus(amount: Int): Score {
    return this?.run {
        copy(
            total = total + amount,
            won = won + if (amount > 0) 1 else 0,
            history = history + RoundResult(amount)
        )
    } ?: Score().plus(amount)
}
