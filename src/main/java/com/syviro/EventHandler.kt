/*
 * Restarts a channel when its source closes, up to a per-channel limit taken from stored settings,
 * after which the channel's player is stopped instead. Settings and the channel-id pattern are
 * loaded once at construction, which blocks the constructing thread. Restart counts are kept in
 * memory for the handler's lifetime.
 */
package com.syviro

import com.syviro.db.repository.DbRepository
import com.syviro.model.Settings
import com.syviro.model.flussonic.event.FlussonicEvent
import com.syviro.pool.ChannelsPool
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventHandler {
    private val logger: Logger = LoggerFactory.getLogger("EventHandler")
    /**
     * Holds event ids while they are being processed; every path removes the id again, so a
     * duplicate is skipped only while its first copy is still in progress.
     */
    private val handledIds: MutableSet<Int?> = mutableSetOf()
    private val restarts: MutableMap<Int, Int> = mutableMapOf()
    private lateinit var settings: Settings
    private lateinit var routePath: String
    private lateinit var channelIdRegex: Regex

    init {
        println("Event handler initialized")
        runBlocking {
            settings = DbRepository.getSettings()
            val path = URI.create(settings.publishRoute).path
            routePath = if (path.startsWith("/")) path.substring(1) else path
            channelIdRegex = Regex(routePath + "/(\\d+)")
        }
    }

    suspend fun handleEvent(events: List<FlussonicEvent>) {
        // Only the first source_closed event in a batch is acted on; the rest of the batch is
        // ignored.
        events.find { it.event == "source_closed" }?.let {
            if (it.event_id != null && !handledIds.contains(it.event_id)) {
                handledIds.add(it.event_id)
                // A media name that does not match or carries a non-numeric id leads to no channel
                // action.
                channelIdRegex.find(it.media)?.groups?.get(1)?.value?.toIntOrNull()?.let { chId ->
                    val rc = getRestartCount(chId)
                    // With restartLimit 2, the first two closes restart the channel and the
                    // third stops the player; stopping does not raise the count.
                    if (rc >= settings.restartLimit) {
                        ChannelsPool.stopPlayer(chId)
                    } else {
                        ChannelsPool.restartChannel(chId)
                        handleRestart(chId)
                        handledIds.remove(it.event_id)
                        return
                    }
                }
            }
            handledIds.remove(it.event_id)
        }
    }


    private fun handleRestart(chId: Int) {
        if (restarts.containsKey(chId)) {
            restarts[chId] = restarts[chId]!! + 1
        } else {
            restarts[chId] = 1
        }
    }

    private fun getRestartCount(chId: Int): Int {
        return restarts[chId] ?: 0
    }
}
