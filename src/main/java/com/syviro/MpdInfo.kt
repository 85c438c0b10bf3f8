/*
 * Builds a channel's selectable video and audio options by downloading its DASH manifest through a
 * provider-specific HTTP client, parsing it, and reading the adaptation sets of the first period.
 */
package com.syviro

import com.syviro.db.repository.DbRepository
import com.syviro.model.ChannelInfoModel
import com.syviro.model.LabelValueModel
import com.syviro.mpd.MPDParser
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object MpdInfo {

    val parser = MPDParser()

    suspend fun getInfo(chId: Int): ChannelInfoModel {
        val channel = DbRepository.getPlayableChannel(chId)
        // Each call creates its own two-thread daemon pool for the HTTP client and shuts it down
        // in the finally below.
        val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { r ->
            Thread(r, "MpdInfo").apply { isDaemon = true }
        }
        val httpClient = HttpClient(channel.provider, executor)
        // Shut down whether the download or the parsing succeeds or fails
        val mpd = try {
            val ins = httpClient.getManifestAsString(channel.url)
            parser.parse(ins)
        } finally {
            executor.shutdown()
        }
        // Only the first period is read; first() throws NoSuchElementException when there is no
        // period, and likewise below when no video set matched.
        val adaptations = mpd.periods.first().adaptationSets
        val videoAdapt =
            adaptations.filter { it.contentType == "video" || it.mimeType?.startsWith("video") == true }
        val audioAdapt =
            adaptations.filter { it.contentType == "audio" || it.mimeType?.startsWith("audio") == true }
        // Values are positions within the first video set, so three representations give 0, 1 and
        // 2 with labels such as 1920x1080.
        val videoList = videoAdapt.first().representations.mapIndexed { i, repr ->
            LabelValueModel("${repr.width}x${repr.height}", i.toString())
        }
        // Label and value are both the set's language, or empty when it has none.
        val audioList = audioAdapt.mapNotNull {
            LabelValueModel(
                it.lang ?: "",
                it.lang ?: ""
            )
        }
        return ChannelInfoModel(video = videoList, audio = audioList)
    }
}
