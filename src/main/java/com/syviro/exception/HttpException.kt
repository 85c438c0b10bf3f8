/*
 * Extends Exception rather than RuntimeException and pairs its message with an integer code.
 */
package com.syviro.exception

class HttpException(message: String, val code: Int) : Exception(message)
