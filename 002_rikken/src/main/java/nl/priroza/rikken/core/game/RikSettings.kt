/*
 * Turns a round's bids and dealt hands into the next confirmation action and then into a checked
 * game setting. generateActions picks what must be confirmed, in the order Mieen, then piek or
 * misere, then solo, else a normal rik that carries, for each possible trump, the suits the bidder
 * may not call as mate. create checks the matching start event against the same bids and hands and
 * returns a Setting, or Setting.Invalid when the event does not fit.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Hand
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Rank
import nl.priroza.rikken.core.RikEvent
import nl.priroza.rikken.core.RikType
import nl.priroza.rikken.core.Suit

class RikSettings(private val bids: Map<Player, RikType>, private val hands: Map<Player, Hand>) {

    var currentTroef: Suit? = null

    fun bids(): Map<Player, RikType> = bids
    fun getCurrentPlayer(): Player? {
        return generateActions().player
    }

    fun generateActions(): Actions {
        // Takes the first bid that is not Pas, in the map's iteration order; first() throws
        // NoSuchElementException when every bid is Pas.
        val action: Pair<Player, RikType> = bids.filter { it.value != RikType.Pas }.toList().first()
        // The branches are checked in order, so one Mieen bid anywhere wins even when another
        // player bid a solo.
        return when {
            bids.values.any {
                it == RikType.Mieen
            } -> {
                Actions.ConfirmMieen
            }
            bids.values.any {
                it == RikType.Piek || it == RikType.Misere
                        || it == RikType.PiekOpen || it == RikType.MisereOpen
                        || it == RikType.PiekPraatje || it == RikType.MiserePraatje
            } -> {
                Actions.ConfirmNoRik(action.second)
            }
            bids.values.any {
                it == RikType.Solo10 || it == RikType.Solo10Beter
                        || it == RikType.Solo11 || it == RikType.Solo11Beter
                        || it == RikType.Solo12 || it == RikType.Solo12Beter
                        || it == RikType.Solo13 || it == RikType.Solo13Beter
            } -> {
                Actions.ConfirmRik.Solo(action.first, action.second)
            }
            else -> Actions.ConfirmRik.Normal(action.first, action.second, excludedAsMate(hands[action.first]))
        }
    }

    /**
     * Builds the exclusion list for each of the four suits as a possible trump, in Hearts, Clubs,
     * Diamonds, Spades order; with no hand for the bidder the map is empty.
     */
    private fun excludedAsMate(hand: Hand?):Map<Suit, List<Suit>> {
        return hand?.let {
            LinkedHashMap<Suit, List<Suit>>().also { map ->
                map[Suit.Hearts] = excludesFor(Suit.Hearts, hand)
                map[Suit.Clubs] = excludesFor(Suit.Clubs, hand)
                map[Suit.Diamonds] = excludesFor(Suit.Diamonds, hand)
                map[Suit.Spades] = excludesFor(Suit.Spades, hand)
            }
        } ?: mapOf()
    }

    /**
     * For example, with trump Hearts, aces in Clubs, Diamonds and Spades, and only the Clubs king,
     * withAce has 3 entries, withKing is just Clubs, so Clubs is returned.
     */
    private fun excludesFor(troef: Suit, hand: Hand):List<Suit> {
        val otherSuits = hand.sorted.filter { it.suit != troef }.groupBy { it.suit }
        val withAce = otherSuits.filterValues {
            it.any { card -> card.rank == Rank.Ace }
        }
        // When three suits hold an ace, the kings decide which suits are excluded; when they hold
        // the king too, the queens decide, as validateMaat then asks the Queen
        return if (withAce.size == 3){
            val withKing = otherSuits.filterValues {
                it.any { card -> card.rank == Rank.King }
            }
            if (withKing.size == 3) otherSuits.filterValues { it.any { card -> card.rank == Rank.Queen } }.keys.toList()
            else withKing.keys.toList()
        } else {
            withAce.keys.toList()
        }
    }

    fun create(event: RikEvent): Setting {
        return when (event) {
            is RikEvent.Start.Solo -> validateSolo(event)
            is RikEvent.Start.Rik -> validateRik(event)
            is RikEvent.Start.Mieen -> Setting.Mieeen(RikType.Mieen)
            is RikEvent.Start.NoRik -> validateNoRik(event)
            else -> Setting.Invalid
        }
    }

    private fun validateRik(event: RikEvent.Start.Rik): Setting {
        // The called mate suit must differ from the trump suit.
        if(event.troef == event.maat) {
            return Setting.Invalid
        }

        val (hand, maat) = validateMaat(event)

        // The called card may not sit in the caller's own hand, for example when the caller holds
        // the ace, king and queen of the mate suit.
        if(hand.sorted.any { it == maat }){
            return Setting.Invalid
        }

        // first() throws if the event's player has no bid.
        val bid = bids.filter { it.key == event.player }.toList().first()
        return when (bid.second) {
            RikType.Rik -> Setting.Rik(event.player, event.troef, maat, event.type, 8)
            // RikBeter ignores event.troef and always plays with Hearts as trump.
            RikType.RikBeter -> Setting.Rik(event.player, Suit.Hearts, maat, event.type, 8)
            else -> Setting.Invalid
        }
    }

    /**
     * Picks the card to call in the mate suit: the ace if the caller lacks it, else the king if
     * lacking, else the queen. For example, holding the Spades ace but not its king with maat
     * Spades yields King of Spades.
     */
    private fun validateMaat(event: RikEvent.Start.Rik): Pair<Hand, Card>{
        // Throws NoSuchElementException if the player has no dealt hand.
        val hand = hands.filter { it.key == event.player }.toList().first().second
        val aces = hand.sorted
                .filter { it.suit != event.troef }
                .filter { it.rank == Rank.Ace}
        val kings = hand.sorted
                .filter { it.suit != event.troef }
                .filter { it.rank == Rank.King}

        val maat = when {
            aces.none { it.suit == event.maat } -> Card(Rank.Ace, event.maat)
            kings.none { it.suit == event.maat } -> Card(Rank.King, event.maat)
            else -> Card(Rank.Queen, event.maat)
        }
        return Pair(hand, maat)
    }

    /**
     * Each Beter variant yields the same number as its plain solo, so Solo11Beter gives 11.
     */
    private fun validateSolo(event: RikEvent.Start.Solo): Setting {
        val bid = bids.filter { it.key == event.player }.toList().first()
       return  when (bid.second) {
            RikType.Solo10, RikType.Solo10Beter -> Setting.Solo(event.player, event.troef, event.type, 10)
            RikType.Solo11, RikType.Solo11Beter -> Setting.Solo(event.player, event.troef, event.type, 11)
            RikType.Solo12, RikType.Solo12Beter -> Setting.Solo(event.player, event.troef, event.type, 12)
            RikType.Solo13, RikType.Solo13Beter -> Setting.Solo(event.player, event.troef, event.type, 13)
            else -> Setting.Invalid
        }
    }

    private fun validateNoRik(event: RikEvent.Start.NoRik): Setting {
        // Gathers all piek and misere bidders by bid family; the setting is Invalid only when both
        // lists are empty.
        val piekers = bids.filter { it.value == RikType.Piek ||
                it.value == RikType.PiekOpen|| it.value == RikType.PiekPraatje}.map { it.key }
        val miserders = bids.filter { it.value == RikType.Misere ||
                it.value == RikType.MisereOpen || it.value == RikType.MiserePraatje}.map { it.key }
        return if(piekers.isEmpty() && miserders.isEmpty()) Setting.Invalid else Setting.NoRik(piekers, miserders, event.type)
    }
}
