/*
 * Streams a player's output to an HTTP client as MPEG video. writeTo copies bytes from the
 * player's result stream into the response channel until the source closes for reading. Whether
 * copying ends normally or with an error, the finally block releases the player from ChannelsPool,
 * cancels the source, closes the response, and finishes and cancels the request pipeline.
 */
package com.syviro.route

import com.syviro.Player
import com.syviro.getLogger
import com.syviro.pool.ChannelsPool
import com.syviro.showError
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.util.cio.ChannelWriteException
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.close
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.cancel

class TsRouteChannelContent(
    private val player: Player,
    private val chId: Int,
    private val pipeline: PipelineContext<Unit, ApplicationCall>
) : OutgoingContent.WriteChannelContent() {

    /**
     * Read once when the object is constructed, so this content keeps draining the stream it was
     * created with.
     */
    val result: ByteReadChannel = player.resultStream
    override val contentType: ContentType
        get() = ContentType.parse("video/mpeg")

    override val headers: Headers
        get() = HeadersBuilder().apply { remove("transfer-encoding") }.build()

    override suspend fun writeTo(channel: ByteWriteChannel) {
        try {
            try {
                while (!result.isClosedForRead) {
                    // Each round reads up to 8192 bytes, and the inner loop writes that whole
                    // packet before the next read.
                    val packet = result.readRemaining(8192)

                    while (!packet.endOfInput) {
                        val bytes = packet.readBytes()
                        channel.writeFully(bytes)
                    }
                }
            } catch (e: ChannelWriteException) {
                e.printStackTrace()
                showError(getLogger("Main.TsRoute"), e.message ?: "Unknown error")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // Always release this stream's player (not a newer one for the channel) and tear down
            // the streaming call
            ChannelsPool.stopPlayer(chId, player)
            result.cancel()
            channel.close()
            pipeline.finish()
            pipeline.coroutineContext.cancel()
        }
    }
}
