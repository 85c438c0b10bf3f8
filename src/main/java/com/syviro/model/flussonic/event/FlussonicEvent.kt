package com.syviro.model.flussonic.event

import kotlinx.serialization.Serializable

@Serializable
data class FlussonicEvent(
    val event: String,
    val event_id: Int? = null,
    val media: String = ""
)
