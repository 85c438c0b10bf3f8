/*
 * Exception whose message is optional and defaults to null when omitted.
 */
package com.syviro.exception

class ManifestParseException(message: String? = null) : Exception(message)
