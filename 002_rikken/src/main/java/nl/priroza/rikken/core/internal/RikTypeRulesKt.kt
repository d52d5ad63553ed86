@file:JvmName("RikTypeRulesKt")

package nl.priroza.rikken.core.internal

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikType

/**
 * A multiple type can be matched at equal rank; any other must strictly outrank max.
 */
internal fun List<RikType>.greaterThan(max: RikType): List<RikType> = when (max.multiple) {
    true -> this.filter { it.rank >= max.rank }
    else -> this.filter { it.rank > max.rank }
}

internal fun List<RikType>.hasRequired(bids: Map<Player, RikType>): List<RikType> {
    // Keeps types whose required types have all been bid by someone.
    return this.filter { allowed ->
        allowed.required.isEmpty() || allowed.required.all { req ->
            bids.containsValue(req)
        }
    }
}
