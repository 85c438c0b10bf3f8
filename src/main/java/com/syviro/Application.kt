/*
 * Starts the server: a shutdown hook that saves channel state is registered first, then logback is
 * reloaded from logback.xml and Exposed connects to the SQLite file. Settings read from the
 * database set the level of the "Main" logger, channel state is loaded, and Netty then serves
 * until stopped.
 */
package com.syviro

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.util.StatusPrinter
import com.syviro.db.repository.DbRepository
import com.syviro.util.ChannelsState
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.utils.io.core.internal.DangerousInternalIoApi
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.Database
import org.slf4j.LoggerFactory

private var version = "0.6"

/**
 * True only when ENV is exactly "PROD"; an unset or differently cased value gives false.
 */
val isProductionEnv = System.getenv("ENV") == "PROD"

@DangerousInternalIoApi
fun main() {
    val channelsState = ChannelsState()
    // Registered before loading, so saveState also runs if startup fails before loadState.
    Runtime.getRuntime().addShutdownHook(Thread {
        channelsState.saveState()
    })

    //Configure logback
    val lc = LoggerFactory.getILoggerFactory() as LoggerContext
    // Dropping the current configuration lets only logback.xml apply.
    lc.reset()
    val configurator = JoranConfigurator()
    configurator.context = lc
    configurator.doConfigure("logback.xml")
    StatusPrinter.printInCaseOfErrorsOrWarnings(lc)
    println(System.getProperty("os.name"))
    Database.connect("jdbc:sqlite:${MainPreferences.dbName}", "org.sqlite.JDBC")
    // Blocking here ensures settings and channel state are loaded before the server accepts
    // requests.
    runBlocking {
        DbRepository.getSettings().run {
            println("MODE: $mode Log level $logLevel Http log level $httpLogLevel")
            (LoggerFactory.getLogger("Main") as Logger).level = Level.toLevel(logLevel, Level.INFO)
        }
        channelsState.loadState()
    }
    // wait = true keeps main blocked until the server stops.
    embeddedServer(Netty, MainPreferences.port, MainPreferences.listen, configure = {}, module = Application::mainModule).start(wait = true)
}

internal fun String.decodeHex(): ByteArray {
    // For example, "0aff" yields bytes 10 and -1, while an odd length throws
    // IllegalStateException.
    check(length % 2 == 0) { "Must have an even length" }

    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}
