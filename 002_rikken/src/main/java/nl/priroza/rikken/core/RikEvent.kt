/*
 * Models game events as a sealed hierarchy, so a `when` over RikEvent can be exhaustive. Join,
 * Bid, Confirm and Play each pair their success cases with an Invalid that carries only a message.
 */
package nl.priroza.rikken.core

sealed class RikEvent {
    sealed class Join : RikEvent() {
        data class Joined(val playerId: String, val playerName: String) : Join()
        data class Full(val msg: String) : Join()
        data class Invalid(val msg: String) : Join()
    }

    data class Left(val playerId: String) : RikEvent()
    /**
     * The default is evaluated on each construction, so each Dealt built without a deck gets a
     * freshly shuffled one.
     */
    data class Dealt(val deck: Deck = Deck().shuffled()) : RikEvent()
    sealed class Bid : RikEvent() {
        data class Ok(val player: Player, val bid: RikType) : Bid()
        data class Invalid(val msg: String) : Bid()
    }

    sealed class Confirm : RikEvent() {
        data class Troef(val suit: Suit) : Confirm()
        data class Maat(val suit: Suit) : Confirm()
        data class Invalid(val msg: String) : Confirm()
    }

    /**
     * Subclasses override type, so any Start exposes its RikType without a cast.
     */
    sealed class Start(open val type: RikType) : RikEvent() {
        data class Rik(val player: Player, val troef: Suit, val maat: Suit, override val type: RikType) : Start(type)
        data class Solo(val player: Player, val troef: Suit, override val type: RikType) : Start(type)
        data class NoRik(override val type: RikType) : Start(type)
        /**
         * A singleton with no player or suits, whose type is always RikType.Mieen.
         */
        object Mieen : Start(RikType.Mieen)
    }

    sealed class Play : RikEvent() {
        data class Ok(val player: Player, val card: Card) : Play()
        data class Invalid(val msg: String) : Play()
    }

    object NogEinMal : RikEvent()
    object Stop : RikEvent()
}
