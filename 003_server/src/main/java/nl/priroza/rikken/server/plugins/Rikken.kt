/*
 * Runs a WebSocket endpoint where each connection joins a named room, and all connections to the
 * same room share one ServerView and RikGame kept in a concurrent map. A connection with a blank
 * name or room is closed with a policy code. Otherwise the session is added to the room's view and
 * announced to the game, and each text frame becomes a game command. When the incoming channel
 * ends or throws, the session is removed, and the room is dropped once no sessions remain.
 */
package nl.priroza.rikken.server.plugins

import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readText
import io.ktor.http.cio.websocket.pingPeriod
import io.ktor.http.cio.websocket.send
import io.ktor.http.cio.websocket.timeout
import io.ktor.routing.routing
import io.ktor.util.generateNonce
import io.ktor.websocket.WebSockets
import io.ktor.websocket.webSocket
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.consumeEach
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.game.DefaultRikController
import nl.priroza.rikken.core.game.RikGame
import nl.priroza.rikken.server.ServerView
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

// Each room has its own view and game.
private val rooms = ConcurrentHashMap<String, Pair<ServerView, RikGame>>()

fun Application.configureRikken() {

    install(WebSockets) {
        pingPeriod = Duration.ofMinutes(1)
        timeout = Duration.ofMinutes(1)
        maxFrameSize = Long.MAX_VALUE
        masking = false
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    routing {
        webSocket("/{room}/{name}") {
            // A fresh nonce is the session id, so two players with the same name in one room still
            // get distinct ids.
            val nonce = generateNonce()
            // A missing parameter becomes an empty string, which the blank check below rejects.
            val name = call.parameters["name"] ?: ""
            val room = call.parameters["room"] ?: ""
            val playerSession = PlayerSession(
                session = this,
                id = nonce,
                username = name,
                room = room
            )

            if (playerSession.username.isBlank() || playerSession.room.isBlank()) {
                close(
                    CloseReason(
                        code = CloseReason.Codes.VIOLATED_POLICY,
                        message = "Invalid session"
                    )
                )
                return@webSocket
            }

            // The first connection to a room name creates the view and game, and later connections
            // reuse the same pair.
            val (rikView, rikGame) = rooms.getOrPut(room) {
                ServerView().let { it to RikGame(it, DefaultRikController()) }
            }
            try {
                rikView.message("${playerSession.username} joined...")
                rikGame.registerHandlers(onSuccess = { _, _ ->
                }, onFailure = { msg ->
                    close(CloseReason(CloseReason.Codes.GOING_AWAY, msg))
                })

                rikView += playerSession
                // The session is added to the view, which the game was built with, before onJoin,
                // so output sent on join can include this player.
                rikGame.onJoin(playerSession.id, playerSession.identifier, playerSession.username)
                // Listen incoming packets...
                incoming.consumeEach { frame ->
                    if (frame is Frame.Text) {
                        val input = frame.readText()
                        rikView.debug { "[${playerSession.id}] ${playerSession.username}\\> $input" }
                        rikGame.onCommand(playerSession.id, input)
                    }
                }
            } catch (e: Throwable) {
                // Mirrors the cleanup after the loop, then rethrows, so the session leaves the
                // room whether the loop ends normally or fails.
                rikView -= playerSession
                if(rikView.numberOfSessions <= 0){
                    rooms.remove(room)
                    close(CloseReason(CloseReason.Codes.NORMAL, "All players left"))
                }
                throw e
            }
            rikView -= playerSession
            // Removing the last session drops the room entry, so the next join with this room name
            // starts a new game.
            if(rikView.numberOfSessions <= 0){
                rooms.remove(room)
                close(CloseReason(CloseReason.Codes.NORMAL, "All players left"))
            }
        }
    }
}

suspend fun broadcast(sessions: Set<PlayerSession>, message: String) {
    // Sends one at a time, suspending on each session in turn.
    sessions.forEach { playerSession -> playerSession.session.send(message) }
}

suspend fun informAllBut(sessions: Set<PlayerSession>, player: Player, message: String) {
    // Matches on id, so every session with the player's id is skipped.
    sessions.filter { it.id != player.id }.forEach { playerSession -> playerSession.session.send(message) }
}

suspend fun whisper(sessions: Set<PlayerSession>, player: Player, message: String) {
    // Only the first session with a matching id gets the message, and nothing is sent if none
    // matches.
    sessions.firstOrNull { it.id == player.id }?.session?.send(message)
}
