/*
 * Reads a CategoryEntryInput from the request body and passes it to DbRepository.updateGroup; this
 * handler never calls respond itself.
 */
package com.syviro.route

import com.syviro.db.repository.DbRepository
import com.syviro.model.input.CategoryEntryInput
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.updateChannelGroup(){
    context.receive<CategoryEntryInput>().also {entry ->
        DbRepository.updateGroup(entry)
    }
}
