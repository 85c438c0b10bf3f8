/*
 * Handles a settings request by reading the body as Settings, saving it through DbRepository and
 * responding with whatever the save returns.
 */
package com.syviro.route

import com.syviro.db.repository.DbRepository
import com.syviro.model.Settings
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.settingsHandler() {
    call.respond(DbRepository.saveSettings(call.receive<Settings>()))
}
