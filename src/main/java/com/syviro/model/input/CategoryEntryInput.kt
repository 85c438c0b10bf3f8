/*
 * Holds a category entry's required label and an id, which defaults to zero when a serialized form
 * omits it.
 */
package com.syviro.model.input

import kotlinx.serialization.Serializable

@Serializable
data class CategoryEntryInput(
    val id: Int = 0,
    val label: String
)
