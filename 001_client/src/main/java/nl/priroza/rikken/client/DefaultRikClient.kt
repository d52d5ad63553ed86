/*
 * Joins a game room over a WebSocket and connects it to a line source supplied by the caller. play
 * opens the session at a path built from room and name, then runs two coroutines: one prints
 * incoming text frames, the other sends provider lines until null, "exit" or a send failure. Once
 * input ends, the printer is cancelled and the HTTP client is closed.
 */
package nl.priroza.rikken.client

import io.ktor.client.HttpClient
import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readText
import io.ktor.http.cio.websocket.send
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class DefaultRikClient(private val config: ServerConfig = ServerConfig(),
                       private val provider: () -> String?) : RikClient {

    override val client : HttpClient = HttpClient {
        install(WebSockets)
    }

    override suspend fun availableRooms(): List<String> {
        return emptyList()
    }

    override suspend fun play(room: String, name: String) {
        client.webSocket(method = HttpMethod.Get,
            host = config.host,
            port = config.port,
            path = "/$room/$name".encodeURLPath()) {

            val messageOutputRoutine = launch { outputMessages() }
            val userInputRoutine = launch { inputMessages() }

            userInputRoutine.join() // Wait for completion; either "exit" or error
            // Stops the printing coroutine once input has ended, so it no longer waits on
            // incoming.
            messageOutputRoutine.cancelAndJoin()
        }
        disconnect("Bye bye")
    }

    override fun disconnect(msg: String) {
        client.close()
        println("Connection closed. Goodbye!")
    }

    private suspend fun DefaultClientWebSocketSession.outputMessages() {
        try {
            for (message in incoming) {
                // Binary and other non-text frames are skipped.
                message as? Frame.Text ?: continue
                println(message.readText())
            }
        } catch (e: Exception) {
            // Rethrown so the cancelAndJoin in play ends this coroutine quietly instead of
            // printing an error.
            if (e is CancellationException) throw e
            println("Error while receiving: ${e.message}")
        }
    }

    private suspend fun DefaultClientWebSocketSession.inputMessages() {
        while (true) {
            val message = provider() ?: break
            // The match ignores case, so "EXIT" also closes the session with GOING_AWAY.
            if (message.equals("exit", true)) {
                close(CloseReason(CloseReason.Codes.GOING_AWAY, "Ciao lullo's"))
                break
            }

            try {
                send(message)
            } catch (e: Exception) {
                println("Error while sending: ${e.message}")
                return
            }
        }
    }
}
