/*
 * Declares how a game gets player decisions: every method but determineTroef takes a text line and
 * returns a RikEvent, while determineTroef may yield no suit.
 */
package nl.priroza.rikken.core

import nl.priroza.rikken.core.game.Actions

interface RikController {
    fun bid(player: Player, line: String): RikEvent.Bid
    fun determineTroef(rikType: RikType): Suit?
    fun troef(line: String, action: Actions.ConfirmRik): RikEvent.Confirm
    fun maat(line: String, action: Actions.ConfirmRik.Normal, troef: Suit): RikEvent.Confirm
    fun play(ronde: Round, player: Player, hand: Hand, line: String): RikEvent.Play
    fun again(line: String): RikEvent
}
