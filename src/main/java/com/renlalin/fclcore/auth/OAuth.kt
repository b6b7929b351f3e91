/*
 * OAuth sign-in: the tokens an authorization step gives back.
 */
package com.renlalin.fclcore.auth

object OAuth {
    class Result(val accessToken: String, val refreshToken: String?)
}
