package com.syviro.model.input

import kotlinx.serialization.Serializable

/** keys are hex strings, "kid:key" or just "key". */
@Serializable
data class WvChannelInfoInput(
    val name: String,
    val url: String,
    val groupId: Int = 0,
    val video: Int = 0,
    val audio: String? = null,
    val keys: List<String> = emptyList()
)
