/*
 * Two track kinds, AUDIO and VIDEO, with no extra data.
 */
package com.syviro.enum_

enum class TRACK {
    AUDIO,
    VIDEO
}
