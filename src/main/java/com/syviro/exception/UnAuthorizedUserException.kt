/*
 * QlException subclass that takes no arguments and always carries the message "Unauthorized".
 */
package com.syviro.exception

class UnAuthorizedUserException : QlException("Unauthorized")
