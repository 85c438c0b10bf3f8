package com.syviro

import java.io.File
import java.io.FileInputStream
import java.util.Properties

object MainPreferences {
    /**
     * The file is read once, when this object is first used; a missing file throws then.
     */
    private val preferencesFile: File = if (isProductionEnv){
        File("/etc/mpdplayer/mpd.conf")
    }else{
        File("mpd.conf")
    }
    private val prop = Properties().apply {
        FileInputStream(preferencesFile).use { load(it) }
    }
    // Default IP address
    val defaultIp: String = prop.getProperty("defaultIp", "127.0.0.1")
    /**
     * A non-numeric port throws during initialization.
     */
    val port: Int = prop.getProperty("port", "8080")!!.toInt() // Port to listen on
    val listen = prop.getProperty("listen", "127.0.0.1") // Address to listen on
    /**
     * A missing key gives 0 retries; only an unparsable value falls back to 1.
     */
    val segDownloadRetries: Int = prop.getProperty("segDownloadRetries", "0")?.toIntOrNull() ?: 1 // Number of segment download retry attempts
    val dbName = prop.getProperty("dbName", "channels.db") // Name of the database file
    val availabilityChecking: Boolean // Whether availability checking is enabled
        get() = prop.getProperty("availabilityChecking", "1") == "1"
    /**
     * Read on each access; a non-numeric value throws.
     */
    val trimToLive: Boolean // Whether to trim to live
        get() = prop.getProperty("trimToLive", "1")!!.toInt() == 1
}
