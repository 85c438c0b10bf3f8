/*
 * Serializable body holding one required error string; decoding fails when that field is absent.
 */
package com.syviro.api.response

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
)
