package nl.priroza.rikken.cmd

/**
 * ANSI escape codes for the console and the server's text frames.
 */
object Color {
    const val RESET = "\u001B[0m"
    const val BLACK = "\u001B[0;30m"
    const val BLACK_BOLD = "\u001B[1;30m"
    const val RED = "\u001B[0;31m"
}
