/*
 * Serves the HLS playlist for the channel number given in the path, read from a per-channel
 * directory.
 */
package com.syviro.route

import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.io.File

fun Route.hls() {
    route("hls") {
        get("{chId}") {
            // A missing or non-numeric id, such as "abc", becomes null and fails the request.
            val chId = context.parameters["chId"]?.toIntOrNull()
                ?: throw Exception("No channel ID in request")

            // Playlists are written per channel into the ramdisk
            val playlist = File("/tmp/ramdisk/$chId/playlist.m3u8")
            context.respondFile(playlist)
        }
    }
}
