/*
 * Two plain constants, TIMED and NUMBERED, with no attached data.
 */
package com.syviro.enum_

enum class MpdType {
    TIMED,
    NUMBERED
}
