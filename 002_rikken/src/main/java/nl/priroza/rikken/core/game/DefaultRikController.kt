/*
 * Turns lines typed by a player into RikEvent results for bidding, choosing troef and maat,
 * playing a card and deciding on another game. The class holds no state. Bad input comes back as
 * an Invalid event instead of an exception, so the caller can ask again. maat needs the troef
 * already chosen.
 */
package nl.priroza.rikken.core.game

import java.util.Locale

import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.RikController
import nl.priroza.rikken.core.RikEvent
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Round
import nl.priroza.rikken.core.Suit
import nl.priroza.rikken.core.internal.RikTypeRules

class DefaultRikController : RikController {

    /**
     * The line is read as an option number; non-numeric text and numbers that RikTypeRules.from
     * rejects with NoSuchElementException both become Invalid.
     */
    override fun bid(player: Player, line: String): RikEvent.Bid {
        return try {
            val index = line.toInt()
            val bid = RikTypeRules.from(index)
            RikEvent.Bid.Ok(player, bid)
        } catch (doh: NumberFormatException) {
            RikEvent.Bid.Invalid("Unknown option $line, please try again")
        } catch (doh: NoSuchElementException) {
            RikEvent.Bid.Invalid("Unknown option $line, please try again")
        }
    }

    override fun troef(line: String, action: Actions.ConfirmRik): RikEvent.Confirm {
        // For RikBeter the typed line is ignored and Hearts is forced; other types parse the line,
        // where null means unrecognised.
        val troef = when(action.rikType){
            RikType.RikBeter -> Suit.Hearts
            else -> readSuit(line)
        }

        return when(troef){
            null -> RikEvent.Confirm.Invalid("Unknown troef $line, plase try again")
            else -> RikEvent.Confirm.Troef(troef)
        }
    }

    override fun maat(line: String, action: Actions.ConfirmRik.Normal, troef: Suit): RikEvent.Confirm {
        // Both troef and any suits listed under it in action.excludes are barred, so troef Hearts
        // with input "h" gives Invalid.
        val maat = readSuit(line, listOf(troef) + (action.excludes[troef] ?: emptyList()))

        return when(maat){
            null -> RikEvent.Confirm.Invalid("Unknown maat $line, plase try again")
            else -> RikEvent.Confirm.Maat(maat)
        }
    }

    // Maps the typed input to a suit; excluded or unknown suits yield null
    private fun readSuit(line: String, exclude: List<Suit> = listOf()) = when (line.toLowerCase(Locale.ROOT)) {
        "clubs", "1", "c", "k", "klaveren" -> when (Suit.Clubs) {
            in exclude -> null
            else -> Suit.Clubs
        }
        "ruiten", "2", "d", "r", "diamond" -> when (Suit.Diamonds) {
            in exclude -> null
            else -> Suit.Diamonds
        }
        "schoppen", "3", "s" -> when (Suit.Spades) {
            in exclude -> null
            else -> Suit.Spades
        }
        "harten", "4", "h" -> when (Suit.Hearts) {
            in exclude -> null
            else -> Suit.Hearts
        }
        else -> null
    }

    override fun determineTroef(rikType: RikType): Suit? {
        return if(rikType == RikType.RikBeter) Suit.Hearts else null
    }

    override fun play(ronde: Round, player: Player, hand: Hand, line: String): RikEvent.Play {
        return try {
            val index = line.toInt()
            // Input counts from 1 over the allowed cards only; "0" or too-large numbers give null
            // through getOrNull and end as Not allowed.
            val card = ronde.allowedCardsFor(hand).getOrNull(index - 1)
            when (card) {
                null -> RikEvent.Play.Invalid("Not allowed $line")
                else -> RikEvent.Play.Ok(player, card)
            }
        } catch (doh: NumberFormatException) {
            RikEvent.Play.Invalid("Unknown option $line")
        }
    }

    /**
     * Only the yes answers continue; any other input stops.
     */
    override fun again(line: String): RikEvent = when (line.toLowerCase(Locale.ROOT)) {
        "1", "y", "yes" -> RikEvent.NogEinMal
        "0", "n", "no" -> RikEvent.Stop
        "exit" -> RikEvent.Stop
        else -> RikEvent.Stop
    }
}
