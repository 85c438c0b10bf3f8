package com.syviro

import com.syviro.api.response.ErrorResponse
import com.syviro.db.repository.DbRepository
import com.syviro.exception.UnAuthorizedUserException
import com.syviro.model.UserSession
import com.syviro.model.WvChannelInfo
import com.syviro.pool.ChannelsPool
import com.syviro.route.TsRouteChannelContent
import com.syviro.route.changePassHandler
import com.syviro.route.flussonic
import com.syviro.route.hls
import com.syviro.route.insertChannel
import com.syviro.route.login
import com.syviro.route.newUserHandler
import com.syviro.route.settingsHandler
import com.syviro.route.updateChannelGroup
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.cookie
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ktor.util.pipeline.PipelineContext

fun Application.mainModule() {
    install(ContentNegotiation) { json() }
    install(Sessions) { cookie<UserSession>("SESSION") }
    routing {
        login()
        flussonic()
        hls()
        get("/ts/{chId}") {
            val chId = call.parameters["chId"]?.toIntOrNull() ?: throw Exception("No channel ID in request")
            val allowed = DbRepository.getSettings().allowedIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (allowed.isNotEmpty() && call.request.origin.remoteAddress !in allowed) {
                call.respond(HttpStatusCode.Forbidden)
                return@get
            }
            val player = ChannelsPool.getPlayer(chId)
            player.play()
            call.respond(TsRouteChannelContent(player, chId, this))
        }
        get("/info/{chId}") {
            authorized { call.respond(MpdInfo.getInfo(call.parameters["chId"]!!.toInt())) }
        }
        get("/channels/active") { authorized { call.respond(ChannelsPool.getActiveChannels()) } }
        post("/channels/state") {
            authorized {
                ChannelsPool.loadState(call.receive<List<WvChannelInfo>>())
                call.respond(HttpStatusCode.OK)
            }
        }
        post("/channel") { authorized { insertChannel() } }
        post("/group") {
            authorized {
                updateChannelGroup()
                call.respond(HttpStatusCode.OK)
            }
        }
        post("/settings") { authorized { settingsHandler() } }
        post("/user") { authorized { newUserHandler() } }
        post("/user/pass") { authorized { changePassHandler() } }
    }
}

/** Runs block only for a caller whose session cookie was issued to its own address; else 401. */
private suspend fun PipelineContext<Unit, ApplicationCall>.authorized(
    block: suspend PipelineContext<Unit, ApplicationCall>.() -> Unit
) {
    val session = call.sessions.get<UserSession>()
    if (session == null || session.remoteHost != call.request.origin.remoteHost)
        call.respond(HttpStatusCode.Unauthorized, ErrorResponse(UnAuthorizedUserException().message))
    else block()
}
