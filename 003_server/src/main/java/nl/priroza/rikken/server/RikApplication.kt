/*
 * Starts the Netty server through EngineMain; module installs default response headers and call
 * logging, then hands the remaining setup to configureRikken.
 */
package nl.priroza.rikken.server

import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.features.CallLogging
import io.ktor.features.DefaultHeaders
import io.ktor.server.netty.EngineMain
import nl.priroza.rikken.server.plugins.configureRikken

fun main(args: Array<String>) {
    EngineMain.main(args)
}

fun Application.module() {
    install(DefaultHeaders)
    install(CallLogging)

    configureRikken()
}
