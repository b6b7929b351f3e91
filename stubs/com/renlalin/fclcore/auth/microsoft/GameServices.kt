/*
 * Stand-in for the game's sign-in services (Xbox Live and the game's profile service), which this
 * project can't reach: it turns a Microsoft access token into the game profiles of that player.
 * The stand-in gives each token one profile, named and identified from the token itself, so the
 * same token always gives the same player.
 */
package com.renlalin.fclcore.auth.microsoft

import com.renlalin.fclcore.auth.AuthenticationException
import com.renlalin.fclcore.auth.GameProfile
import java.security.MessageDigest
import java.util.UUID

object GameServices {
    @Throws(AuthenticationException::class)
    fun profiles(microsoftAccessToken: String): List<GameProfile> {
        if (microsoftAccessToken.isBlank()) throw AuthenticationException("Microsoft no devolvió un token")
        val hex = MessageDigest.getInstance("SHA-1").digest(microsoftAccessToken.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return listOf(GameProfile(UUID.nameUUIDFromBytes(hex.toByteArray()), "Jugador_" + hex.take(6)))
    }
}
