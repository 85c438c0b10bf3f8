package com.syviro.db.repository

import com.syviro.MainPreferences
import com.syviro.api.response.ApiResponse
import com.syviro.enum_.PlayerMode
import com.syviro.enum_.Role
import com.syviro.exception.QlException
import com.syviro.model.PlayableChannel
import com.syviro.model.ProviderEntry
import com.syviro.model.Settings
import com.syviro.model.WvChannelInfo
import com.syviro.model.input.CategoryEntryInput
import com.syviro.model.input.KeyInputModel
import com.syviro.model.input.UserInputModel
import com.syviro.model.input.WvChannelInfoInput
import io.ktor.client.plugins.logging.LogLevel
import java.sql.Connection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.dao.id.IntIdTable

object DbRepository {
    private object SettingsTable : Table("settings") {
        val mode = enumerationByName("mode", 16, PlayerMode::class)
        val publishRoute = text("publish_route")
        val transcodeString = text("transcode_string")
        val ramdiskPath = text("ramdisk_path")
        val allowedIps = text("allowed_ips")
        val logLevel = varchar("log_level", 16)
        val httpLogLevel = enumerationByName("http_log_level", 16, LogLevel::class)
        val restartLimit = integer("restart_limit")
        val downloadRetries = integer("download_retries")
        val manifestRetries = integer("manifest_retries")
    }

    private object Users : Table("users") {
        val id = uuid("id")
        val login = varchar("login", 128).uniqueIndex()
        val pass = varchar("pass", 256)
        val expiration = long("expiration")
        val role = enumerationByName("role", 16, Role::class)
        override val primaryKey = PrimaryKey(id)
    }

    private object Groups : IntIdTable("channel_groups") {
        val label = text("label")
    }

    private object Channels : IntIdTable("channels") {
        val name = text("name")
        val url = text("url")
        val groupId = integer("group_id")
        val video = integer("video")
        val audio = text("audio").nullable()
    }

    private object Keys : Table("channel_keys") {
        val channelId = integer("channel_id").references(Channels.id)
        val kid = varchar("kid", 64).nullable()
        val key = varchar("key", 64)
    }

    private val defaultSettings = Settings(
        mode = PlayerMode.SERVER,
        publishRoute = "http://127.0.0.1:8091/live",
        transcodeString = "-c copy",
        ramdiskPath = "/tmp/ramdisk",
        allowedIps = "",
        logLevel = "INFO",
        httpLogLevel = LogLevel.NONE,
        restartLimit = 3,
        downloadRetries = 3,
        manifestRetries = 3
    )

    /** The database whose tables and first rows are in place. */
    @Volatile
    private var preparedDb: Database? = null

    private suspend fun <T> dbQuery(block: suspend Transaction.() -> T): T =
        newSuspendedTransaction(Dispatchers.IO, transactionIsolation = Connection.TRANSACTION_SERIALIZABLE) {
            if (preparedDb != db) {
                SchemaUtils.create(SettingsTable, Users, Groups, Channels, Keys)
                if (SettingsTable.selectAll().empty()) writeSettings(defaultSettings)
                if (Users.selectAll().empty())
                    addUser(UserInputModel(login = "admin", pass = "admin", role = Role.ADMIN))
                preparedDb = db
            }
            block()
        }

    private fun writeSettings(s: Settings) {
        SettingsTable.deleteAll()
        SettingsTable.insert {
            it[mode] = s.mode
            it[publishRoute] = s.publishRoute
            it[transcodeString] = s.transcodeString
            it[ramdiskPath] = s.ramdiskPath
            it[allowedIps] = s.allowedIps
            it[logLevel] = s.logLevel
            it[httpLogLevel] = s.httpLogLevel
            it[restartLimit] = s.restartLimit
            it[downloadRetries] = s.downloadRetries
            it[manifestRetries] = s.manifestRetries
        }
    }

    private fun addUser(user: UserInputModel) {
        Users.insert {
            it[id] = user.id ?: UUID.randomUUID()
            it[login] = user.login
            it[pass] = user.pass
            it[expiration] = user.expiration
            it[role] = user.role
        }
    }

    suspend fun getSettings(): Settings = dbQuery {
        SettingsTable.selectAll().single().let {
            Settings(
                it[SettingsTable.mode], it[SettingsTable.publishRoute], it[SettingsTable.transcodeString],
                it[SettingsTable.ramdiskPath], it[SettingsTable.allowedIps], it[SettingsTable.logLevel],
                it[SettingsTable.httpLogLevel], it[SettingsTable.restartLimit], it[SettingsTable.downloadRetries],
                it[SettingsTable.manifestRetries]
            )
        }
    }

    suspend fun saveSettings(settings: Settings): ApiResponse = dbQuery {
        writeSettings(settings)
        ApiResponse(true)
    }

    suspend fun getUser(login: String, pass: String): UserInputModel? = dbQuery {
        Users.selectAll().where { (Users.login eq login) and (Users.pass eq pass) }.singleOrNull()?.let {
            UserInputModel(it[Users.id], it[Users.login], it[Users.pass], it[Users.expiration], it[Users.role])
        }
    }

    suspend fun newUser(user: UserInputModel): ApiResponse = dbQuery {
        addUser(user)
        ApiResponse(true)
    }

    suspend fun changePass(user: UserInputModel): ApiResponse = dbQuery {
        val changed = Users.update({ Users.login eq user.login }) { it[pass] = user.pass }
        if (changed > 0) ApiResponse(true) else ApiResponse(false, "No user ${user.login}")
    }

    suspend fun insertChannel(input: WvChannelInfoInput): WvChannelInfo = dbQuery {
        val chId = Channels.insertAndGetId {
            it[name] = input.name
            it[url] = input.url
            it[groupId] = input.groupId
            it[video] = input.video
            it[audio] = input.audio
        }.value
        input.keys.forEach { k ->
            val parts = k.split(":")
            Keys.insert {
                it[channelId] = chId
                it[kid] = if (parts.size > 1) parts[0] else null
                it[key] = parts.last()
            }
        }
        WvChannelInfo(chId, input.name, input.url, input.groupId, input.video, input.audio)
    }

    suspend fun updateGroup(entry: CategoryEntryInput): Unit = dbQuery {
        if (entry.id == 0) Groups.insert { it[label] = entry.label }
        else Groups.update({ Groups.id eq entry.id }) { it[label] = entry.label }
    }

    private fun toChannelInfo(row: ResultRow) = WvChannelInfo(
        row[Channels.id].value, row[Channels.name], row[Channels.url],
        row[Channels.groupId], row[Channels.video], row[Channels.audio]
    )

    suspend fun getPlayableChannel(chId: Int): PlayableChannel = dbQuery {
        val ch = Channels.selectAll().where { Channels.id eq chId }.singleOrNull()?.let(::toChannelInfo)
            ?: throw QlException("No channel $chId")
        val keys = Keys.selectAll().where { Keys.channelId eq chId }
            .map { KeyInputModel(chId, it[Keys.kid], it[Keys.key]) }
        val provider = ProviderEntry(
            trimToLive = MainPreferences.trimToLive,
            availabilityCheck = MainPreferences.availabilityChecking
        )
        PlayableChannel(ch.id, ch.name, ch.url, provider, keys, ch.video, ch.audio)
    }

    suspend fun getActiveChannels(ids: Set<Int>): List<WvChannelInfo> = dbQuery {
        Channels.selectAll().where { Channels.id inList ids.toList() }.map(::toChannelInfo)
    }
}
