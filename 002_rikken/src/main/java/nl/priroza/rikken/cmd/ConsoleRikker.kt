package nl.priroza.rikken.cmd

import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.game.DefaultRikController
import nl.priroza.rikken.core.game.RikGame
import kotlin.system.exitProcess

class ConsoleRikker() {

    private val players: MutableList<Player> = mutableListOf()
    private val rikView = ConsoleRikView()
    private val rikController = DefaultRikController()
    private val rikGame = RikGame(rikView, rikController).apply {
        registerHandlers(::onEvent, ::onQuit)
    }

    suspend fun setup() {
        var p = 0
        while (p != 4) {
            val prompt = "Please enter p${p+1}'s name: "
            rikView.message(prompt)
            val input = readLine()
            if(input != null){
                // The zero-based seat index serves as both ids. A refused name asks the same seat
                // again; a null line at end of input skips that seat but still advances p.
                if (!rikGame.onJoin(p.toString(), p.toString(), input)) continue
            }
            p++
        }
    }

    private fun onQuit(message: String) {
        println(message)
        // A nonzero status marks quitting as abnormal termination.
        exitProcess(1)
    }

    private suspend fun onEvent(rikGame: RikGame, player: Player?) {
        val input = readLine()
        // The fallback id is used when no player is given; input is null at end of input.
        rikGame.onCommand(player?.id ?: "Player ${players.size + 1}", input)
    }
}
