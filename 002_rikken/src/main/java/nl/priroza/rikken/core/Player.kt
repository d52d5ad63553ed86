/*
 * Identifies a player by id, with a default display name when none is given.
 */
package nl.priroza.rikken.core

data class Player(val id: String, val displayName: String = "Gaucho")
