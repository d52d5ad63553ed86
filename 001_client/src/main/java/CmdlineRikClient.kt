/*
 * Reads a player name from the console, then plays in room "123" on port 8585, forwarding typed
 * lines.
 */
import kotlinx.coroutines.runBlocking
import nl.priroza.rikken.client.DefaultRikClient
import nl.priroza.rikken.client.ServerConfig

fun main(args: Array<String>) {
    val client = DefaultRikClient(ServerConfig(port = 8585)) { readLine() }
    println("Please enter your name:")
    runBlocking {
        val name = readLine() ?: ""

        client.play("123", name)
    }
}
