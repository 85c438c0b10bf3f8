package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class WvChannelInfo(
    val id: Int,
    val name: String,
    var url: String,
    val groupId: Int = 0,
    val video: Int = 0,
    val audio: String? = null
)
