/*
 * Carries a user's login, password, expiration and role from serialized input into the program.
 */
package com.syviro.model.input

import com.syviro.enum_.Role
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * id is Transient, so it is skipped when encoding or decoding and stays null after decoding;
 * expiration defaults to 0 and role to Role.USER, and pass alone can be reassigned.
 */
@Serializable
data class UserInputModel (
    @Transient val id: UUID? = null,
    val login: String,
    var pass: String,
    val expiration: Long = 0L,
    val role: Role = Role.USER,
)
