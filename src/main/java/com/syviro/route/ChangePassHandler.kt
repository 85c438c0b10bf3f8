/*
 * Ktor route handler: deserializes the request body into a UserInputModel and answers with
 * whatever DbRepository.changePass returns for it.
 */
package com.syviro.route

import com.syviro.db.repository.DbRepository
import com.syviro.model.input.UserInputModel
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.changePassHandler() {
        // If the body cannot be converted to UserInputModel, receive throws and changePass never
        // runs.
        val model = this.call.receive<UserInputModel>()
        this.call.respond(DbRepository.changePass(model))
    }
