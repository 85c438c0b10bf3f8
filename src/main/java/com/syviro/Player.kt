package com.syviro

import com.syviro.db.repository.DbRepository
import com.syviro.enum_.PlayerMode
import com.syviro.enum_.TRACK
import com.syviro.exception.HttpException
import com.syviro.model.PlayableChannel
import com.syviro.model.Settings
import com.syviro.model.TimelinePair
import com.syviro.mpd.MPDParser
import com.syviro.mpd.data.Period
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.jvm.javaio.copyTo
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Plays one channel: reads its manifest again and again, downloads each new video/audio segment
 * pair and turns it into MPEG-TS with ffmpeg. The TS goes to [resultStream]; in PUBLISHER and
 * PLAYER mode an ffmpeg reads that stream and pushes it or writes HLS.
 */
class Player(private val playableChannel: PlayableChannel) : ChannelContext(playableChannel.name) {
    private val logger = getLogger("Main.Player")
    private val output = ByteChannel(autoFlush = true)
    val resultStream: ByteReadChannel = output
    private val httpClient = HttpClient(playableChannel.provider, executor)
    private val segmentInfo = SegmentInfo(httpClient, scope)
    private val tracks = MpdTracks(playableChannel)
    private val parser = MPDParser()
    private var sink: Process? = null

    fun play() {
        scope.launch {
            try {
                run(DbRepository.getSettings())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                showError(logger, "Playback failed: ${e.message}", playableChannel, (e as? HttpException)?.code, "Play")
                stopPlayer()
            }
        }
    }

    fun stopPlayer() {
        showInfo(logger, "Stopping", playableChannel, "Stop")
        scope.cancel()
        sink?.destroy()
        output.close()
        httpClient.close()
    }

    private suspend fun run(settings: Settings) {
        val dir = File(settings.ramdiskPath, playableChannel.id.toString()).apply { mkdirs() }
        startSink(settings, dir)
        var initialized = false
        while (true) {
            val manifest = retry(settings.manifestRetries) { httpClient.getManifestAsString(playableChannel.url) }
            val mpd = parser.parse(manifest)
            val period = mpd.periods.first()
            if (!initialized) {
                selectTracks(period)
                tracks.initialize(
                    period,
                    mpd.availabilityStartTime?.toEpochMilli() ?: 0,
                    mpd.suggestedPresentationDelay?.toMillis() ?: 0,
                    URI(playableChannel.url).resolve(mpd.baseUrl ?: ".").toString(),
                    mpd.maxSegmentDuration?.toMillis() ?: 0,
                    ParseManifestScope(segmentInfo)::invoke
                )
                initialized = true
            }
            tracks.updateTimeLine(period)
            val liveEdge = tracks.getLiveEdge()
            var last: TimelinePair? = null
            for (vItem in tracks.getTimeline(TRACK.VIDEO).filter { it.presentationTime <= liveEdge }) {
                val aItem = tracks.getPairByPt(TRACK.AUDIO, vItem.presentationTime) ?: break
                last = TimelinePair(vItem, aItem)
                try {
                    retry(settings.downloadRetries) {
                        httpClient.getBytesAsync(vItem, tracks.getInitBytes(TRACK.VIDEO))
                        httpClient.getBytesAsync(aItem, tracks.getInitBytes(TRACK.AUDIO))
                    }
                    output.writeFully(toMpegTs(last, dir))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    showError(logger, "Segment skipped: ${e.message}", playableChannel, (e as? HttpException)?.code, "Segment")
                }
            }
            last?.let { tracks.updateStartTime(it) }
            tracks.clearTimelines()
            delay(mpd.minimumUpdatePeriod?.toMillis() ?: 2000)
        }
    }

    /** Video: representation [PlayableChannel.video] of the first video set; audio: the set in its language, else the first. */
    private fun selectTracks(period: Period) {
        val sets = period.adaptationSets
        fun of(kind: String) =
            sets.indices.filter { sets[it].contentType == kind || sets[it].mimeType?.startsWith(kind) == true }
        tracks.selectVideo(of("video").first(), playableChannel.video)
        val audio = of("audio")
        tracks.selectAudio(audio.find { sets[it].lang == playableChannel.audio } ?: audio.first(), 0)
    }

    private suspend fun <T> retry(tries: Int, block: suspend () -> T): T {
        repeat(tries - 1) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showWarning(logger, "Try ${attempt + 1} failed: ${e.message}", playableChannel, "Retry")
                delay(500)
            }
        }
        return block()
    }

    /** The channel's key for a track: the one whose kid is the init segment's default KID, else the first. */
    private fun keyFor(track: TRACK): String? {
        val init = tracks.getInitBytes(track) ?: ByteArray(0)
        val tenc = String(init, Charsets.ISO_8859_1).indexOf("tenc")
        val kid = if (tenc >= 0 && tenc + 28 <= init.size)
            init.copyOfRange(tenc + 12, tenc + 28).joinToString("") { "%02x".format(it) } else null
        val keys = playableChannel.keys
        return (keys.find { it.kid?.replace("-", "")?.lowercase() == kid } ?: keys.firstOrNull())?.key
    }

    private suspend fun toMpegTs(pair: TimelinePair, dir: File): ByteArray = runInterruptible(Dispatchers.IO) {
        val inputs = listOf(TRACK.VIDEO to pair.vItem, TRACK.AUDIO to pair.aItem).flatMap { (track, item) ->
            val file = File(dir, "$track.mp4").apply { writeBytes(item.bytes!!) }
            keyFor(track)?.let { listOf("-decryption_key", it) }.orEmpty() + listOf("-i", file.path)
        }
        val process = ProcessBuilder(
            listOf("ffmpeg", "-nostdin", "-loglevel", "error") + inputs +
                    listOf("-map", "0:v", "-map", "1:a", "-c", "copy", "-copyts", "-f", "mpegts", "pipe:1")
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val ts = process.inputStream.readBytes()
        val exit = process.waitFor()
        if (exit != 0) throw IOException("ffmpeg exited with $exit")
        ts
    }

    /** PUBLISHER and PLAYER mode: an ffmpeg that reads resultStream on its standard input. */
    private fun startSink(settings: Settings, dir: File) {
        val out = when (settings.mode) {
            PlayerMode.SERVER -> return
            PlayerMode.PUBLISHER -> settings.transcodeString.split(" ").filter { it.isNotBlank() } +
                    listOf("-f", "mpegts", "${settings.publishRoute}/${playableChannel.id}")
            PlayerMode.PLAYER -> listOf(
                "-c", "copy", "-f", "hls", "-hls_flags", "delete_segments", File(dir, "playlist.m3u8").path
            )
        }
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error", "-i", "pipe:0") + out)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        sink = process
        scope.launch(Dispatchers.IO) {
            try {
                process.outputStream.use { resultStream.copyTo(it) }
            } catch (e: IOException) {
                showError(logger, "ffmpeg output ended: ${e.message}", playableChannel, null, "Sink")
                stopPlayer()
            }
        }
    }
}
