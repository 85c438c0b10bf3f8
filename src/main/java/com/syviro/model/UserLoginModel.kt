package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class UserLoginModel(val login: String, val pass: String)
