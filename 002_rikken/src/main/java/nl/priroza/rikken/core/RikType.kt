/*
 * Enumerates each bid as a singleton carrying a unique id, display text, rank, reward, a multiple
 * flag and the bids it requires. Some share a rank, such as Piek and Misere at 3.
 */
package nl.priroza.rikken.core

/**
 * Each ♡ variant lists its plain counterpart in required, e.g. Solo11Beter needs Solo11; multiple
 * is set only on None, Pas and the Piek and Misere kinds.
 */
sealed class RikType(val uniqueId: Int, val desc: String, val rank: Int, val reward: Int, val multiple: Boolean = false, val required: List<RikType> = emptyList()) {
    object None : RikType(-1, "-", -1, 0, true)
    object Pas : RikType(1, "Pas", 0, 0, true)
    object Rik : RikType(2, "Rik", 1, 2)
    object RikBeter : RikType(3, "Rik ♡", 2, 2, false, listOf(Rik))
    object Piek : RikType(4, "Piek", 3, 4, true)
    object Misere : RikType(5, "Misere", 3, 4, true)
    object Solo10 : RikType(6, "Solo 10", 4, 6)
    object Solo10Beter : RikType(7, "Solo 10 ♡", 5, 6, required = listOf(Solo10))
    object PiekOpen : RikType(8, "Piek+", 6, 8, true)
    object MisereOpen : RikType(9, "Misere+", 6, 8, true)
    object Solo11 : RikType(10, "Solo 11", 7, 10)
    object Solo11Beter : RikType(11, "Solo 11 ♡", 8, 10, required = listOf(Solo11))
    object PiekPraatje : RikType(12, "Piek++", 9, 10, true)
    object MiserePraatje : RikType(13, "Misere++", 9, 10, true)
    object Solo12 : RikType(14, "Solo 12", 10, 15)
    object Solo12Beter : RikType(15, "Solo 12 ♡", 11, 15, required = listOf(Solo12))
    object Solo13 : RikType(16, "Solo 13", 12, 20)
    object Solo13Beter : RikType(17, "Solo 13 ♡", 13, 20, required = listOf(Solo13))
    /**
     * Mieen ranks -2, below even None at -1.
     */
    object Mieen : RikType(18, "Mieen", -2, 1)
}
