package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class LabelValueModel(val label: String, val value: String)
