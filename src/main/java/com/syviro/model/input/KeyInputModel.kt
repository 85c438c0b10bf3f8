/*
 * Pairs a channel id with a key string and a kid that may be null; it carries no serialization
 * annotation.
 */
package com.syviro.model.input

data class KeyInputModel(
    val channelId: Int,
    val kid: String?,
    val key: String
)
