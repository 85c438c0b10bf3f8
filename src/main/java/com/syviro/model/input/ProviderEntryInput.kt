/*
 * Holds one provider entry decoded from serialized input, using the serializer that
 * kotlinx.serialization generates for the data class.
 */
package com.syviro.model.input

import kotlinx.serialization.Serializable

/**
 * Only id has a default, which is 0 when the key is absent; ua and x_forwarder accept null but
 * have no default value.
 */
@Serializable
data class ProviderEntryInput(
    val id: Int = 0,
    val name: String,
    val ua: String?,
    val x_forwarder: String?,
    val trimToLive: Boolean,
    val availabilityCheck: Boolean,
    val format: String
)
