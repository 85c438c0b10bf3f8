/*
 * Persists active channel ids to shutdown.state in the working directory and restarts them later.
 * saveState writes them joined by ";" or deletes the file when none are active, and loadState
 * replays them.
 */
package com.syviro.util

import com.syviro.pool.ChannelsPool
import java.io.File

class ChannelsState {

    private val stateFile = File("shutdown.state")

    // Restarts the channels saved as ";"-separated ids in the state file
    suspend fun loadState() {
        if (stateFile.exists()) {
            val stateStr = stateFile.readText()
            if (stateStr.isNotEmpty()) {
                // For example, "3;7" starts players 3 then 7, while any non-numeric piece makes
                // toInt throw.
                stateStr.split(";")
                    .map { it.toInt() }
                    .forEach {
                        println("Starting: $it from state")
                        ChannelsPool.getPlayer(it).play()
                    }
            }
        }
    }

    fun saveState() {
        if (ChannelsPool.activeChannels.isNotEmpty()) {
            println("Saving state")
            val str = ChannelsPool.activeChannels.joinToString(";")
            this.stateFile.writeText(str)
        }
        else if(stateFile.exists()){
            stateFile.delete()
        }
    }
}
