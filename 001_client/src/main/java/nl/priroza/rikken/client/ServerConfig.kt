/*
 * Holds the client's connection settings: server host, port and a debugging flag.
 */
package nl.priroza.rikken.client

/**
 * With no arguments, the defaults point at the loopback address on this machine.
 */
data class ServerConfig(
        val host: String = "127.0.0.1",
        val port: Int = 8484,
        val debugging: Boolean = false
)
