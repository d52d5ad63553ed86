/*
 * Entry point that runs the console player setup, then prints a farewell.
 */
package nl.priroza.rikken

import nl.priroza.rikken.cmd.ConsoleRikker

suspend fun main() {
    ConsoleRikker().setup()
    println("Thank you, bye bye")
}
