/*
 * Serializable result pairing a success flag with an optional message that defaults to null.
 */
package com.syviro.api.response

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse(
    val success: Boolean,
    val message: String? = null,
)
