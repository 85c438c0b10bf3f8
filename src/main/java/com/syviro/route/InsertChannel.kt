/*
 * Reads a WvChannelInfoInput from the request body, inserts it through DbRepository and sends the
 * insert's result back as the response.
 */
package com.syviro.route

import com.syviro.db.repository.DbRepository
import com.syviro.model.input.WvChannelInfoInput
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.insertChannel(){
    context.receive<WvChannelInfoInput>().also{ message ->
        val res = DbRepository.insertChannel(message)
        // The response body is whatever insertChannel returns.
        context.respond(res)
    }
}
