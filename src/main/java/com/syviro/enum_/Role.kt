/*
 * Two roles, ADMIN and USER, as plain enum constants without fields.
 */
package com.syviro.enum_

enum class Role {
    ADMIN,
    USER,
}
