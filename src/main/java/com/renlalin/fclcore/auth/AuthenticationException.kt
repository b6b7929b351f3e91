/*
 * Failures of a sign-in: the base type, and the kinds the sign-in code throws (no character to
 * play with, the server could not be reached, the server answered something unreadable).
 */
package com.renlalin.fclcore.auth

open class AuthenticationException : Exception {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}

class NoSelectedCharacterException : AuthenticationException()

class ServerDisconnectException(cause: Throwable) : AuthenticationException(cause)

class ServerResponseMalformedException(cause: Throwable) : AuthenticationException(cause)
