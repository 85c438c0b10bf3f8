package com.syviro

import com.syviro.db.repository.DbRepository
import com.syviro.enum_.PlayerMode
import com.syviro.model.input.KeyInputModel
import com.syviro.pool.ChannelsPool
import com.syviro.util.ChannelsState
import io.ktor.client.HttpClient
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RoutesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun connect() {
            testDatabase
        }
    }

    private fun ApplicationTestBuilder.client(): HttpClient {
        application { mainModule() }
        return createClient { install(HttpCookies) }
    }

    private suspend fun HttpClient.postJson(path: String, body: String) =
        post(path) { contentType(ContentType.Application.Json); setBody(body) }

    private suspend fun HttpClient.login(login: String = "admin", pass: String = "admin") =
        postJson("/login", """{"login":"$login","pass":"$pass"}""").status

    private suspend fun newChannel(url: String = "http://127.0.0.1:9/none.mpd") =
        DbRepository.insertChannel(com.syviro.model.input.WvChannelInfoInput("ch", url)).id

    @Test
    fun `login gives a session cookie, refuses a wrong pass and a body without pass`() = testApplication {
        val client = client()
        val ok = client.postJson("/login", """{"login":"admin","pass":"admin"}""")
        assertEquals(HttpStatusCode.OK, ok.status)
        assertNotNull(ok.headers[HttpHeaders.SetCookie])
        assertEquals(HttpStatusCode.Forbidden, client.login(pass = "wrong"))
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/login", """{"login":"admin"}""").status)
    }

    @Test
    fun `settings need a session and are stored`() = testApplication {
        val client = client()
        val before = DbRepository.getSettings()
        val changed = """{"mode":"PLAYER","publishRoute":"http://127.0.0.1:8091/live","transcodeString":"-c copy",
            "ramdiskPath":"/tmp/ramdisk","allowedIps":"","logLevel":"DEBUG","httpLogLevel":"NONE",
            "restartLimit":3,"downloadRetries":3,"manifestRetries":3}"""
        val refused = client.postJson("/settings", changed)
        assertEquals(HttpStatusCode.Unauthorized, refused.status)
        assertEquals("""{"error":"Unauthorized"}""", refused.bodyAsText())
        client.login()
        assertEquals(HttpStatusCode.OK, client.postJson("/settings", changed).status)
        val saved = DbRepository.getSettings()
        assertEquals(PlayerMode.PLAYER, saved.mode)
        assertEquals("DEBUG", saved.logLevel)
        DbRepository.saveSettings(before)
    }

    @Test
    fun `ts refuses a caller outside allowedIps`() = testApplication {
        val client = client()
        val before = DbRepository.getSettings()
        DbRepository.saveSettings(before.copy(allowedIps = "10.9.9.9, 10.9.9.8"))
        try {
            assertEquals(HttpStatusCode.Forbidden, client.get("/ts/${newChannel()}").status)
        } finally {
            DbRepository.saveSettings(before)
        }
    }

    @Test
    fun `a new user logs in, and after a pass change only the new pass works`() = testApplication {
        val client = client()
        client.login()
        client.postJson("/user", """{"login":"ann","pass":"one"}""")
        assertEquals(HttpStatusCode.OK, client.login("ann", "one"))
        client.postJson("/user/pass", """{"login":"ann","pass":"two"}""")
        assertEquals(HttpStatusCode.Forbidden, client.login("ann", "one"))
        assertEquals(HttpStatusCode.OK, client.login("ann", "two"))
    }

    @Test
    fun `a channel is stored with its keys and returned with its id`() = testApplication {
        val client = client()
        client.login()
        val body = client.postJson(
            "/channel", """{"name":"one","url":"http://h/m.mpd","keys":["0a0b:ffee","c0de"]}"""
        ).bodyAsText()
        val id = Regex("\"id\":(\\d+)").find(body)!!.groupValues[1].toInt()
        assertTrue(body.contains("\"name\":\"one\""))
        assertEquals(
            listOf(KeyInputModel(id, "0a0b", "ffee"), KeyInputModel(id, null, "c0de")),
            DbRepository.getPlayableChannel(id).keys
        )
    }

    @Test
    fun `a group is added without an id and renamed with one`() = testApplication {
        val client = client()
        client.login()
        fun labels() = transaction {
            val out = mutableListOf<String>()
            exec("SELECT id, label FROM channel_groups ORDER BY id") { rs ->
                while (rs.next()) out.add("${rs.getInt(1)}:${rs.getString(2)}")
            }
            out
        }
        assertEquals(HttpStatusCode.OK, client.postJson("/group", """{"label":"News"}""").status)
        val id = labels().last().substringBefore(":")
        client.postJson("/group", """{"id":$id,"label":"World"}""")
        assertEquals("$id:World", labels().last())
    }

    @Test
    fun `source_closed restarts a channel restartLimit times, then stops it`() = testApplication {
        val client = client()
        client.login()
        val id = newChannel()
        val limit = DbRepository.getSettings().restartLimit
        fun close(n: Int) = """[{"event":"source_closed","event_id":$n,"media":"live/$id"}]"""
        for (n in 1..limit) {
            client.postJson("/flus/event", close(n))
            assertTrue(client.get("/channels/active").bodyAsText().contains("\"id\":$id,"))
        }
        client.postJson("/flus/event", close(limit + 1))
        assertFalse(id in ChannelsPool.activeChannels)
    }

    @Test
    fun `info on an unreachable manifest fails and leaves no thread of its own running`() = testApplication {
        val client = client()
        client.login()
        runCatching { client.get("/info/${newChannel()}") }
        val end = System.currentTimeMillis() + 3000
        while (Thread.getAllStackTraces().keys.any { it.name == "MpdInfo" } && System.currentTimeMillis() < end)
            Thread.sleep(100)
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "MpdInfo" })
    }

    @Test
    fun `players asked for one channel at the same time leave only the held one running`() = runBlocking {
        val id = newChannel()
        val players = (1..8).map { async(Dispatchers.Default) { ChannelsPool.getPlayer(id) } }.awaitAll()
        assertEquals(1, players.count { !it.resultStream.isClosedForWrite })
        ChannelsPool.stopPlayer(id)
        assertTrue(players.all { it.resultStream.isClosedForWrite })
    }

    @Test
    fun `active channels are saved at shutdown and started again`() = runBlocking {
        val id = newChannel()
        val state = File("shutdown.state")
        try {
            ChannelsPool.getPlayer(id).play()
            ChannelsState().saveState()
            assertEquals(ChannelsPool.activeChannels.joinToString(";"), state.readText())
            ChannelsPool.activeChannels.toList().forEach { ChannelsPool.stopPlayer(it) }
            ChannelsState().loadState()
            assertTrue(id in ChannelsPool.activeChannels)
        } finally {
            ChannelsPool.activeChannels.toList().forEach { ChannelsPool.stopPlayer(it) }
            state.delete()
        }
    }
}
