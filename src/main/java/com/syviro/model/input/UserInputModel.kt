package com.syviro.model.input

import com.syviro.enum_.Role
import java.util.UUID

/**
 * Only login and pass are required; pass is the one field that can be reassigned.
 */
data class UserInputModel (
    val id: UUID? = null,
    val login: String,
    var pass: String,
    val expiration: Long = 0L,
    val role: Role = Role.USER,
)
