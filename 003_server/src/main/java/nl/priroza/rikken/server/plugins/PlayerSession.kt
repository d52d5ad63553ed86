/*
 * Bundles a websocket session with its player's id, username and room, numbering each instance
 * from one shared counter.
 */
package nl.priroza.rikken.server.plugins

import io.ktor.http.cio.websocket.DefaultWebSocketSession
import java.util.concurrent.atomic.AtomicInteger

data class PlayerSession(val session: DefaultWebSocketSession, val id: String, val username: String, val room: String) {
    /**
     * Not part of equals or hashCode; the first instance gets "user0", and copy() draws a fresh
     * number.
     */
    val identifier: String = "user${lastId.getAndIncrement()}"

    companion object {
        var lastId = AtomicInteger(0)
    }
}
