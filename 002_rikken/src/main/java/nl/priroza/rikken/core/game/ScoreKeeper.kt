/*
 * Keeps a running score per player and settles each finished round into it according to the
 * round's setting. Players enter and leave the shared scores map through onPlayerJoined and
 * onPlayerLeft. Adding a round with += first checks that it is finished. It then dispatches on the
 * setting kind to one settle function. Each settle function derives amounts from who won each
 * battle and adds them to the stored scores with the Score plus operator.
 */
package nl.priroza.rikken.core.game

import nl.priroza.rikken.core.Card
import nl.priroza.rikken.core.Player
import nl.priroza.rikken.core.Rank
import nl.priroza.rikken.core.Round
import nl.priroza.rikken.core.Score
import nl.priroza.rikken.core.Suit
import nl.priroza.rikken.core.plus

class ScoreKeeper {

    private val scores = mutableMapOf<Player, Score>()

    fun scores() = scores.values.toList()
    fun players() = scores.keys.toList()

    fun scoreOf(player: Player) = scores[player]

    fun onPlayerJoined(player: Player) {
        // Joining again replaces any existing score with a zero score.
        scores[player] = Score(0, 0, emptyList())
    }

    fun onPlayerLeft(player: Player?) {
        if (scores.containsKey(player)) {
            scores.remove(player)
        }
    }

    operator fun plusAssign(round: Round) {
        // An unfinished round is rejected, so battles from a partial round are never counted.
        if (round.isNotFinished()) throw IllegalArgumentException("Only update scores after a complete round")

        round.setting.run {
            when (this) {
                is Setting.Rik -> settleRik(round, this)
                is Setting.Solo -> settleSolo(round, this)
                is Setting.NoRik -> settleNoRik(round, this)
                is Setting.Mieeen -> settleMieen(round, this)
                // An invalid setting leaves every score unchanged.
                Setting.Invalid -> {}
            }
        }
    }

    private fun settleRik(round: Round, setting: Setting.Rik) {
        val rikker = setting.player
        val maat = setting.maat
        // Battles count for the rikker's side when either the rikker or the maat won them.
        val played = round.battles().filter { b -> b.winner() == rikker || b.winner() == maat }.count()
        val diff = (played - setting.goal)
        // Missing or beating the goal scales the reward by the difference. With goal 8 and 10
        // battles won, diff is 2 and the amount is 2 times the reward. With 6 won, the amount is
        // -2 times the reward. Hitting the goal exactly pays the reward once.
        val amount = if (diff == 0) setting.type.reward else (diff * setting.type.reward)

        // The maat may be null, in which case only the rikker gains.
        listOfNotNull(rikker, maat).forEach { scores[it] = scores[it] + amount }
        // Every player outside the rikker's side loses the amount each partner gains.
        round.players.except(listOfNotNull(rikker, maat)).forEach { scores[it] = scores[it] + (-1 * amount) }
    }

    private fun settleSolo(round: Round, setting: Setting.Solo) {
        val soloer = setting.player
        val played = round.battles().count { b -> b.winner() == soloer }
        val diff = (played - setting.goal)
        val amount = if (diff == 0) setting.type.reward else (diff * setting.type.reward)

        val payOuts = mutableMapOf<Player, Int>()
        // The soloer collects the amount once from each other player. With three opponents, the
        // soloer gets 3 times the amount.
        round.players.except(listOf(soloer))
            .forEach { player ->
                payOuts[soloer] = payOuts.getOrPut(soloer) { 0 } + amount
                payOuts[player] = payOuts.getOrPut(player) { 0 } - amount
            }
        round.players.forEach { player ->
            scores[player] = scores[player] + payOuts[player]!!
        }
    }

    private fun settleNoRik(round: Round, setting: Setting.NoRik) {
        val payOuts = mutableMapOf<Player, Int>()
        setting.piekers.forEach { piek ->
            val count = round.battles().count { it.winner() == piek }
            // A piek succeeds only by winning exactly one battle. Any other count reverses the
            // payment.
            val multiplier = if (count == 1) 1 else -1
            val amount = multiplier * setting.type.reward
            round.players.all().minus(piek)
                .forEach { player ->
                    payOuts[piek] = payOuts.getOrPut(piek) { 0 } + amount
                    payOuts[player] = payOuts.getOrPut(player) { 0 } - amount
                }
        }

        setting.miserders.forEach { misere ->
            val count = round.battles().count { it.winner() == misere }
            // A misere succeeds only when no battle was won. Winning even one makes the player pay
            // each other player instead.
            val multiplier = if (count == 0) 1 else -1
            val amount = multiplier * setting.type.reward
            round.players.all().minus(misere)
                .forEach { player ->
                    payOuts[misere] = payOuts.getOrPut(misere) { 0 } + amount
                    payOuts[player] = payOuts.getOrPut(player) { 0 } - amount
                }
        }
        round.players.forEach { player ->
            scores[player] = scores[player] + payOuts[player]!!
        }
    }

    private fun settleMieen(round: Round, setting: Setting.Mieeen) {
        val payOuts = mutableMapOf<Player, Int>()

        // Winner of the queen of spades pays
        val queen = round.battles().first { b -> b.containsCard(Card(Rank.Queen, Suit.Spades)) }.winner()!!
        // The winner of the battle holding the queen of spades pays the reward to each other
        // player.
        round.players.all().minus(queen)
            .forEach { player ->
                payOuts[queen] = payOuts.getOrPut(queen) { 0 } - 1 * setting.type.reward
                payOuts[player] = payOuts.getOrPut(player) { 0 } + 1 * setting.type.reward
            }
        // Laatste
        val last = round.battles().last().winner()!!
        // The winner of the last battle also pays each other player, so one player can pay for
        // both penalties.
        round.players.all().minus(last)
            .forEach { player ->
                payOuts[last] = payOuts.getOrPut(last) { 0 } - 1 * setting.type.reward
                payOuts[player] = payOuts.getOrPut(player) { 0 } + 1 * setting.type.reward
            }

        round.players.forEach { player ->
            scores[player] = scores[player] + payOuts[player]!!
        }
    }
}
