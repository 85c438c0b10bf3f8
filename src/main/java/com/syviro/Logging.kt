package com.syviro

import com.syviro.enum_.TRACK
import com.syviro.model.PlayableChannel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun getLogger(name: String): Logger = LoggerFactory.getLogger(name)

/** One log line: "[tag] [channel id name] message", with the track and status code where given. */
private fun line(msg: String, channel: PlayableChannel?, tag: String?, track: TRACK? = null, statusCode: Int? = null) =
    listOfNotNull(
        tag?.let { "[$it]" },
        channel?.let { "[${it.id} ${it.name}]" },
        track?.let { "[$it]" },
        msg,
        statusCode?.let { "(status $it)" }
    ).joinToString(" ")

fun showInfo(logger: Logger, msg: String, channel: PlayableChannel? = null, tag: String? = null) =
    logger.info(line(msg, channel, tag))

fun showDebug(logger: Logger, msg: String, channel: PlayableChannel? = null, track: TRACK? = null, tag: String? = null) =
    logger.debug(line(msg, channel, tag, track))

fun showWarning(logger: Logger, msg: String, channel: PlayableChannel? = null, tag: String? = null) =
    logger.warn(line(msg, channel, tag))

fun showError(logger: Logger, msg: String, channel: PlayableChannel? = null, statusCode: Int? = null, tag: String? = null) =
    logger.error(line(msg, channel, tag, statusCode = statusCode))
