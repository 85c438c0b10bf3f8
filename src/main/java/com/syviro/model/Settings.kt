package com.syviro.model

import com.syviro.enum_.PlayerMode
import io.ktor.client.plugins.logging.LogLevel
import kotlinx.serialization.Serializable

/**
 * Runtime settings. All fields are required when deserializing.
 */
@Serializable
data class Settings(
    val mode: PlayerMode,
    val publishRoute: String,
    val transcodeString: String,
    val ramdiskPath: String,
    val allowedIps: String,
    val logLevel: String,
    val httpLogLevel: LogLevel,
    val restartLimit: Int,
    val downloadRetries: Int,
    val manifestRetries: Int
)
