package com.syviro

import com.syviro.db.repository.DbRepository
import com.syviro.enum_.PlayerMode
import com.syviro.model.input.WvChannelInfoInput
import com.syviro.pool.ChannelsPool
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Plays the DASH stand-in (stubs/dash-source.sh, needs ffmpeg and python3) through the started server. */
class PlaybackTest {
    companion object {
        private fun freePort() = ServerSocket(0).use { it.localPort }
        private val port = freePort()
        private val sourcePort = freePort()
        private lateinit var server: ApplicationEngine
        private lateinit var source: Process
        private lateinit var cookie: String

        @JvmStatic
        @BeforeAll
        fun start() {
            testDatabase
            val dir = Files.createTempDirectory("dash").toString()
            source = ProcessBuilder("bash", "stubs/dash-source.sh", dir, "$sourcePort", "number").inheritIO().start()
            server = embeddedServer(Netty, port, "127.0.0.1") { mainModule() }.start()
            cookie = request("POST", "/login", """{"login":"admin","pass":"admin"}""").headerFields["Set-Cookie"]!!
                .first().substringBefore(";")
            waitFor(30) { File(dir, "manifest.mpd").exists() && File(dir).list()!!.count { it.startsWith("chunk-0") } > 3 }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            ChannelsPool.activeChannels.toList().forEach { runBlocking { ChannelsPool.stopPlayer(it) } }
            server.stop(100, 1000)
            source.destroy()
        }

        private fun request(method: String, path: String, body: String? = null) =
            (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                readTimeout = 15_000
                if (this@Companion::cookie.isInitialized) setRequestProperty("Cookie", cookie)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }

        private fun waitFor(seconds: Int, check: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!check()) {
                assertTrue(System.currentTimeMillis() < end, "not within $seconds s")
                Thread.sleep(250)
            }
        }
    }

    private val manifest get() = "http://127.0.0.1:$sourcePort/manifest.mpd"

    private fun newChannel(keys: List<String> = emptyList()) =
        runBlocking { DbRepository.insertChannel(WvChannelInfoInput("test", manifest, keys = keys)).id }

    private fun setMode(mode: PlayerMode, publishRoute: String = "http://127.0.0.1:8091/live") = runBlocking {
        DbRepository.saveSettings(DbRepository.getSettings().copy(mode = mode, publishRoute = publishRoute))
    }

    private fun probe(file: File, entries: String) = ProcessBuilder(
        "ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.path
    ).start().inputStream.bufferedReader().readText()

    private fun assertPlayable(ts: File, minSeconds: Double) {
        assertEquals(setOf("h264", "aac"), probe(ts, "stream=codec_name").lines().filter { it.isNotBlank() }.toSet())
        val seconds = probe(ts, "format=duration").trim().toDouble()
        assertTrue(seconds >= minSeconds, "only $seconds s of MPEG-TS")
    }

    @Test
    fun `info lists the video sizes and audio languages, and an unknown channel is an error`() {
        val id = newChannel()
        val info = request("GET", "/info/$id").inputStream.bufferedReader().readText()
        assertEquals(
            """{"video":[{"label":"640x360","value":"0"},{"label":"320x180","value":"1"}],"audio":[{"label":"eng","value":"eng"}]}""",
            info
        )
        assertNotEquals(200, request("GET", "/info/99999").responseCode)
    }

    @Test
    fun `SERVER streams MPEG-TS of a keyed channel until the client leaves, then stops the player`() {
        setMode(PlayerMode.SERVER)
        val id = newChannel(listOf("00112233445566778899aabbccddeeff:00112233445566778899aabbccddeeff"))
        val ts = File.createTempFile("server", ".ts")
        val connection = request("GET", "/ts/$id")
        val end = System.currentTimeMillis() + 12_000
        connection.inputStream.use { input ->
            ts.outputStream().use { out ->
                val buffer = ByteArray(65536)
                while (System.currentTimeMillis() < end) out.write(buffer, 0, input.read(buffer).takeIf { it > 0 } ?: break)
            }
        }
        connection.disconnect()
        assertPlayable(ts, 6.0)
        waitFor(15) { id !in ChannelsPool.activeChannels }
    }

    @Test
    fun `a manifest that answers 404 ends the stream and stops the player`() {
        setMode(PlayerMode.SERVER)
        val id = runBlocking {
            DbRepository.insertChannel(WvChannelInfoInput("gone", "http://127.0.0.1:$sourcePort/missing.mpd")).id
        }
        assertEquals(0, request("GET", "/ts/$id").inputStream.use { it.readBytes() }.size)
        waitFor(15) { id !in ChannelsPool.activeChannels }
    }

    @Test
    fun `PLAYER writes a growing HLS playlist that the hls route serves`() {
        setMode(PlayerMode.PLAYER)
        val id = newChannel()
        val playlist = File("/tmp/ramdisk/$id/playlist.m3u8")
        request("POST", "/channels/state", """[{"id":$id,"name":"test","url":"$manifest"}]""").responseCode
        waitFor(30) { playlist.exists() }
        val first = request("GET", "/hls/$id").inputStream.bufferedReader().readText()
        assertTrue(first.startsWith("#EXTM3U"))
        waitFor(30) { request("GET", "/hls/$id").inputStream.bufferedReader().readText() != first }
        runBlocking { ChannelsPool.stopPlayer(id) }
    }

    @Test
    fun `PUBLISHER pushes MPEG-TS to the media server`() {
        val pushPort = freePort()
        val id = newChannel()
        val received = File.createTempFile("pushed", ".ts")
        val flussonic = ProcessBuilder("bash", "stubs/flussonic.sh", "$pushPort", "$id", received.path).inheritIO().start()
        setMode(PlayerMode.PUBLISHER, "http://127.0.0.1:$pushPort/live")
        Thread.sleep(500)
        request("POST", "/channels/state", """[{"id":$id,"name":"test","url":"$manifest"}]""").responseCode
        waitFor(30) { received.length() > 500_000 }
        runBlocking { ChannelsPool.stopPlayer(id) }
        flussonic.waitFor()
        assertPlayable(received, 4.0)
    }
}
