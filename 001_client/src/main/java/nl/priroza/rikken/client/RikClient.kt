/*
 * Contract for a client that lists rooms, plays in one, and disconnects.
 */
package nl.priroza.rikken.client

import io.ktor.client.HttpClient

interface RikClient {

    val client : HttpClient
    suspend fun availableRooms() : List<String>
    suspend fun play(room: String, name: String)

    fun disconnect(msg: String)
}
