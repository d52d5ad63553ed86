/*
 * Holds an ordered list of players and answers lookups by id, name or seat index; remove and plus
 * return a new Players instead of changing this one.
 */
package nl.priroza.rikken.core

data class Players(private val players: List<Player> = emptyList()) {

    /**
     * Each string serves as both the id and the display name.
     */
    constructor(players: Array<String>) : this(players.map { Player(it, it) })

    val size = players.size

    fun all() = players

    fun count() = players.size

    fun isEmpty() = players.isEmpty()

    fun withId(playerId: String): Player = players.first { it.id == playerId }

    fun withName(playerName: String): Player = players.first { it.displayName.lowercase() == playerName.lowercase() }

    fun withIdOrNull(playerId: String?): Player? = players.firstOrNull { it.id == playerId }

    fun withNames(vararg names: String) = names.mapNotNull { withIdOrNull(it) }

    fun except(excludes: List<Player>): List<Player> = players - excludes

    /**
     * Wraps around: with 4 players, index 5 gives players[1]; an empty list throws on the modulo.
     */
    fun indexed(index: Int): Player = players[index % players.size]

    fun indexOf(player: Player?): Int = players.indexOf(player)

    fun forEach(action: (Player) -> Unit) {
        players.forEach(action)
    }

    fun remove(playerId: String): Players = Players(players.filter { it.id.lowercase() != playerId.lowercase() })

    /**
     * distinctBy keeps the first match, so an id already present, ignoring case, wins over the
     * added player.
     */
    fun plus(player: Player): Players = Players((players + player).distinctBy { it.id.lowercase() })

    fun longestName(): Int = players.maxByOrNull { it.displayName.length }?.displayName?.length ?: 0

    fun lastOrNull(): Player? = players.lastOrNull()

}
