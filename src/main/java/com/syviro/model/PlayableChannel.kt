package com.syviro.model

import com.syviro.model.input.KeyInputModel

/** A stored channel with what playback needs: its provider settings and decryption keys. */
data class PlayableChannel(
    val id: Int,
    val name: String,
    val url: String,
    val provider: ProviderEntry,
    val keys: List<KeyInputModel>,
    val video: Int,
    val audio: String?
)
