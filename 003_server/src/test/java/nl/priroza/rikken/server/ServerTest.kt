/*
 * Starts one embedded Netty server running Application.module on a loopback port and talks to it
 * over WebSocket sessions. Seat gathers one socket's text frames in a queue, and await reads that
 * queue up to the first frame holding the wanted text. The ordered tests continue one game:
 * seating in room 123, bidding turns, a fifth player through DefaultRikClient, a whole round, then
 * a disconnect. The later tests need the seats and the game state left by the earlier ones.
 */
package nl.priroza.rikken.server

import io.ktor.application.Application
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.webSocketSession
import io.ktor.http.cio.websocket.CloseReason
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.close
import io.ktor.http.cio.websocket.readText
import io.ktor.http.cio.websocket.send
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import nl.priroza.rikken.client.DefaultRikClient
import nl.priroza.rikken.client.ServerConfig
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * These tests share one server on a free loopback port and one game in room 123, so they run in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ServerTest {

    /**
     * Opens a socket on port 0 to take a free port, closes it at once and keeps the number for the
     * server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: ApplicationEngine
    private val client = HttpClient(CIO) { install(WebSockets) }
    /**
     * Keeps the seats in join order; later tests look them up by name.
     */
    private val seats = linkedMapOf<String, Seat>()

    /** A player's socket; every text frame it receives, without colour codes, in order. */
    private class Seat(val session: DefaultClientWebSocketSession) {
        // Unbounded, so the reading coroutine never waits on a test that has not called await yet.
        private val frames = Channel<String>(Channel.UNLIMITED)
        // Every frame await has taken off the queue, including the frames it skipped over.
        val seen = mutableListOf<String>()

        init {
            // Runs in the session's scope and stops when the incoming channel closes. Colour codes
            // are stripped here once.
            session.launch {
                for (frame in session.incoming) if (frame is Frame.Text) frames.send(frame.readText().replace(Regex("\u001B\\[[;\\d]*m"), ""))
            }
        }

        // Frames before the match are dropped from the queue and kept only in seen, so the order
        // of awaits on one seat matters. Gives up after ten seconds with a timeout.
        suspend fun await(text: String): String = withTimeout(10_000) {
            var frame: String
            do {
                frame = frames.receive()
                seen += frame
            } while (text !in frame)
            frame
        }
    }

    private suspend fun join(name: String, room: String = "123") = Seat(client.webSocketSession(host = "127.0.0.1", port = port, path = "/$room/$name"))

    @BeforeAll
    fun start() {
        // PER_CLASS lets this non-static method run once before all tests.
        server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start()
    }

    @AfterAll
    fun stop() {
        client.close()
        server.stop(100, 1000)
    }

    @Test
    @Order(1)
    fun `a blank name is closed with Invalid session`() = runBlocking<Unit> {
        // "%20" is a space in the URL path, so the name is blank and the server closes the socket.
        val session = client.webSocketSession(host = "127.0.0.1", port = port, path = "/123/%20")
        assertEquals("Invalid session", withTimeout(10_000) { session.closeReason.await() }?.message)
    }

    @Test
    @Order(2)
    fun `everyone sees who joins and the fourth player starts the game`() = runBlocking<Unit> {
        listOf("Ann", "Bob", "Cor", "Dirk").forEach { name ->
            seats[name] = join(name)
            seats.values.forEach { it.await("$name Joined") }
        }
        seats.values.forEach {
            it.await("Welcome to Rikken")
            it.await("BIEDEN")
        }
        // Another room seats its own table while this one plays.
        listOf("Eef", "Fay", "Gus", "Hal").map { join(it, "456") }.forEach { it.await("Welcome to Rikken") }
    }

    @Test
    @Order(3)
    fun `only the player on turn gets the hand and options, and others' commands change nothing`() = runBlocking<Unit> {
        val ann = seats.getValue("Ann")
        val bob = seats.getValue("Bob")
        ann.await("1:Pas")
        ann.await("What do you want to do Ann?")
        // Ann alone gets the options. Bob gets a waiting line, and none of his frames carried
        // Ann's options.
        bob.await("Ann's is thinking what to do...")
        assertFalse(bob.seen.any { "1:Pas" in it || "What do you want to do" in it })

        // Bob is not on turn, and all four seats see the refusal. Ann's "2" then bids Rik, and the
        // bids table shows Bob with no bid yet.
        bob.session.send("2")
        seats.values.forEach { it.await("It is not your turn") }
        ann.session.send("2")
        val bids = bob.await("Biedingen")
        assertTrue("Ann    │ Rik" in bids && "Bob    │ -" in bids, bids)
    }

    @Test
    @Order(4)
    fun `the client prints what the server sends, sends typed lines and leaves with exit`() {
        val ann = seats.getValue("Ann")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        // Polls the captured output every 20 ms until the text shows up.
        fun printed(text: String) = runBlocking<Unit> { withTimeout(10_000) { while (text !in out.toString("UTF-8")) delay(20) } }
        // Answers "1" once Eve has joined and "exit" once the refusal is printed. After that it
        // returns null.
        val script = ArrayDeque(listOf("Eve Joined" to "1", "It is not your turn" to "exit"))
        val rikClient = DefaultRikClient(ServerConfig(port = port)) {
            script.removeFirstOrNull()?.let { (awaited, line) -> printed(awaited); line }
        }
        try {
            runBlocking { withTimeout(20_000) { rikClient.play("123", "Eve") } }
        } finally {
            System.setOut(stdout)
        }
        assertTrue("The table is full" in out.toString("UTF-8"))
        // After play returns, the client's coroutine scope is no longer active.
        assertFalse(rikClient.client.isActive, "the session's client is closed")
        runBlocking {
            // Ann's socket shows Eve's typed line and then her leaving.
            ann.await("Eve\\> 1")
            ann.await("Eve Left")
        }
    }

    @Test
    @Order(5)
    fun `the game plays over the sockets to the summary`() = runBlocking<Unit> {
        val ann = seats.getValue("Ann")
        // Ann's Rik stands from the test before, so Bob, Cor and Dirk now pass in turn.
        listOf("Bob", "Cor", "Dirk").forEach {
            seats.getValue(it).await("What do you want to do $it?")
            seats.getValue(it).session.send("1")
        }
        ann.await("SELECTING")
        ann.await("What's your Troef Ann?")
        ann.session.send("h")
        // The first frame with "(" lists the mate suits; its first character is sent back as the
        // mate.
        val mates = ann.await("(")
        assertFalse("H(arten" in mates)
        ann.await("What's your Mate Ann?")
        ann.session.send(mates.take(1))
        ann.await("PLAYING")
        repeat(52) {
            // Each table Ann receives marks the player on turn. That player waits for its prompt
            // and plays its first allowed card, 52 times in all.
            val table = ann.await("/13 |")
            val turn = table.lines().first { "║ > " in it }.substringAfter("> ").substringBefore(" ")
            seats.getValue(turn).await("Select your next Card $turn")
            seats.getValue(turn).session.send("1")
        }
        seats.values.forEach { it.await("RONDE 1") }
    }

    @Test
    @Order(6)
    fun `a closed socket is told to the others`() = runBlocking<Unit> {
        // Closing Ann's socket normally must be announced to the other three seats.
        seats.getValue("Ann").session.close(CloseReason(CloseReason.Codes.NORMAL, "bye"))
        listOf("Bob", "Cor", "Dirk").forEach { seats.getValue(it).await("Ann Left") }
    }
}
