/*
 * QlException subclass that takes no arguments and always carries a fixed insufficient-rights
 * message.
 */
package com.syviro.exception

class InvalidActionForRoleException : QlException("Insufficient rights for this action")
