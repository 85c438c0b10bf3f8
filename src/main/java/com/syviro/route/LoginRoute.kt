/*
 * Handles POST login: checks the credentials against the database and, on a match, stores a
 * session with a fresh random ID.
 */
package com.syviro.route

import com.syviro.db.repository.DbRepository
import com.syviro.model.UserLoginModel
import com.syviro.model.UserSession
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set
import java.security.SecureRandom

/**
 * One generator is shared by every session ID.
 */
private val sessionRandom = SecureRandom()

private fun newSessionId(): String {
    val bytes = ByteArray(32)
    sessionRandom.nextBytes(bytes)
    // Each byte becomes two lowercase hex digits, with -1 giving "ff", so 32 bytes give a
    // 64-character ID.
    return bytes.joinToString("") { "%02x".format(it) }
}

fun Route.login() {
    route("login") {
        post {
            val credentials = context.receive<UserLoginModel>()

            val user = DbRepository.getUser(credentials.login, credentials.pass)
            if (user == null)
                // Unknown credentials get 403 and no session is set.
                context.respond(HttpStatusCode.Forbidden)
            else {
                // The session records the client's remote host and the user's login with the new
                // ID.
                context.sessions.set(UserSession(newSessionId(), context.request.origin.remoteHost, user.login))
                context.respond(HttpStatusCode.OK)
            }
        }
    }
}
