/*
 * Registers a POST endpoint at flus/event that takes a JSON array of Flussonic events and passes
 * the decoded list to one shared EventHandler, always answering 200.
 */
package com.syviro.route

import com.syviro.EventHandler
import com.syviro.getLogger
import com.syviro.model.flussonic.event.FlussonicEvent
import com.syviro.showError
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so events with extra fields still decode.
 */
private val json = Json{ ignoreUnknownKeys = true }
fun Route.flussonic(){
    // Created once when the routes are installed and reused by every request.
    val eventHandler = EventHandler()
    route("flus") {
        post("event") {
            // The body is read as a plain string first so it can be included in the error log if
            // decoding fails.
            val eventsStr = context.receive<String>()
            try {
                val events = json.decodeFromString(ListSerializer(FlussonicEvent.serializer()), eventsStr)
                eventHandler.handleEvent(events)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                showError(getLogger("EventHandler"), "Cant serialize event: $eventsStr", null, null, "HandleEvent")
            }
            // Reached even after a decode or handler failure, so the caller gets OK either way.
            context.respond(HttpStatusCode.OK)
        }
    }
}
