/*
 * Three plain modes, SERVER, PLAYER and PUBLISHER, with no fields.
 */
package com.syviro.enum_

enum class PlayerMode {
    SERVER,
    PLAYER,
    PUBLISHER
}
