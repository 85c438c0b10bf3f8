package com.syviro.model

/** Kept in the session cookie; remoteHost binds it to the address that logged in. */
data class UserSession(val id: String, val remoteHost: String, val login: String)
