/*
 * Signs in with Microsoft: the OAuth step gives a Microsoft token, the game's sign-in services
 * turn it into the game profiles, and the selector picks the one to play as.
 */
package com.renlalin.fclcore.auth.microsoft

import com.renlalin.fclcore.auth.AuthenticationException
import com.renlalin.fclcore.auth.CharacterSelector
import com.renlalin.fclcore.auth.OAuth

class MicrosoftAccountFactory(private val oauth: (scope: String) -> OAuth.Result) {
    /** The four trailing parameters (preset name, password, progress, extra) are unused here. */
    @Throws(AuthenticationException::class)
    fun create(selector: CharacterSelector, username: String?, password: String?, progress: Any?, extra: Any?): MicrosoftAccount {
        val tokens = oauth(SCOPE)
        val profile = selector.select(GameServices, GameServices.profiles(tokens.accessToken))
        return MicrosoftAccount(profile.name, profile.id, tokens.accessToken, tokens.refreshToken)
    }

    companion object {
        const val SCOPE = "XboxLive.signin offline_access"
    }
}
