/*
 * Three states whose ordinals follow the declared order OFFLINE, INIT, ONLINE.
 */
package com.syviro.enum_

enum class PlayerState {
    OFFLINE,
    INIT,
    ONLINE,
}
