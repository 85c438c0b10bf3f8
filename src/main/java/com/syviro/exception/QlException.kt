/*
 * Open, serializable RuntimeException base whose message property is overridden as non-null.
 */
package com.syviro.exception

import kotlinx.serialization.Serializable

@Serializable
open class QlException(override val message: String) : RuntimeException(message)
