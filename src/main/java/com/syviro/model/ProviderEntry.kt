/*
 * Serializable provider record in which every field has a default, so decoding accepts input with
 * missing keys.
 */
package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderEntry(
    val id: Int = 0,
    val name: String = "Unknown",
    val ua: String? = null,
    val x_forwarder: String? = null,
    val trimToLive: Boolean = true,
    val availabilityCheck: Boolean = false,
    val format: String = "HLS"
)
