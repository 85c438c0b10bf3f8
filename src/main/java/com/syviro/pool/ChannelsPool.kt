package com.syviro.pool

import com.syviro.Player
import com.syviro.db.repository.DbRepository
import com.syviro.model.WvChannelInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

object ChannelsPool {
    private val channels = ConcurrentHashMap<Int, Player>()
    /**
     * Live view of the keys, not a copy.
     */
    val activeChannels: Set<Int> get() = channels.keys


    suspend fun getActiveChannels() = DbRepository.getActiveChannels(activeChannels)


    suspend fun loadState(state: List<WvChannelInfo>) {
        // stopPlayer removes from channels, so iterate over a copy of the keys
        channels.keys.toList().forEach { chId ->
            stopPlayer(chId)
        }
        state.forEach { ch ->
            getPlayer(ch.id).play()
            // Starts are spaced 500 ms apart.
            delay(500)
        }
    }

    /**
     * Stops any existing player for chId before replacing it, so each id holds at most one player.
     */
    suspend fun getPlayer(chId: Int): Player {
        println("PLAYER ${channels[chId]}")
        if (channels[chId] != null) stopPlayer(chId)
        val player = Player(DbRepository.getPlayableChannel(chId))
        // A player that a concurrent call put meanwhile is stopped as well
        channels.put(chId, player)?.stopPlayer()
        return player
    }

    /**
     * With [player], stops that player and removes it only while it is still the one held for chId.
     */
    suspend fun stopPlayer(chId: Int, player: Player? = null) {
        if (player == null) channels.remove(chId)?.stopPlayer()
        else {
            channels.remove(chId, player)
            player.stopPlayer()
        }
    }

    suspend fun restartChannel(chId: Int) {
        val stopped = kotlin.runCatching {
            stopPlayer(chId)
        }.onFailure { it.printStackTrace() }.isSuccess
        // If stopping threw, no new player is started.
        if (!stopped) return
        getPlayer(chId).play()
    }
}
