/*
 * Lists the bid types and decides which bids may follow those already made. allowed finds the
 * highest bid ranked at least Pas, then offers Pas (or Mieen once exactly three players passed)
 * plus each non-Pas type above that bid whose required bids all appear among the current bids.
 */
package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikType

internal object RikTypeRules {

    internal val all: List<RikType> = listOf(
        RikType.None,
        RikType.Pas,
        RikType.Rik,
        RikType.RikBeter,
        RikType.Piek,
        RikType.Misere,
        RikType.Solo10,
        RikType.Solo10Beter,
        RikType.PiekOpen,
        RikType.MisereOpen,
        RikType.Solo11,
        RikType.Solo11Beter,
        RikType.PiekPraatje,
        RikType.MiserePraatje,
        RikType.Solo12,
        RikType.Solo12Beter,
        RikType.Solo13,
        RikType.Solo13Beter,
        RikType.Mieen
    )

    fun from(uniqueId: Int): RikType{
        // Throws NoSuchElementException when no listed type has that uniqueId.
        return all.first { it.uniqueId == uniqueId }
    }

    fun allowed(bids: Map<Player, RikType>): List<RikType> {
        val max: RikType = bids
            .filterValues { it.rank >= RikType.Pas.rank }
            .maxByOrNull { it.value.rank }?.value ?: RikType.Pas

        val required: List<RikType> = if(allPass(bids)) listOf(RikType.Mieen) else listOf(RikType.Pas)
        val greaterThanAll: List<RikType> = all
            .filter { it !is RikType.Pas }
            .greaterThan(max)

        // distinct drops a second Mieen when greaterThanAll already contains it.
        return (required + greaterThanAll.hasRequired(bids)).distinct()
    }

    private fun allPass(bids: Map<Player, RikType>): Boolean {
        return bids.count { bid -> bid.value == RikType.Pas } == 3
    }


}

internal fun List<RikType>.greaterThan(max: RikType): List<RikType> = when (max.multiple) {
    // Types marked multiple may be matched at equal rank; all others must be strictly outranked.
    true -> this.filter { it.rank >= max.rank }
    else -> this.filter { it.rank > max.rank }
}

internal fun List<RikType>.hasRequired(bids: Map<Player, RikType>): List<RikType> {
    return this.filter { allowed ->
        allowed.required.isEmpty() || allowed.required.all { req ->
            bids.containsValue(req)
        }
    }
}
