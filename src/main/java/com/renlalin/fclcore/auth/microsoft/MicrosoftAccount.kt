/*
 * An account signed in with Microsoft: the game profile it plays as and the Microsoft tokens.
 */
package com.renlalin.fclcore.auth.microsoft

import com.renlalin.fclcore.auth.Account
import java.util.UUID

class MicrosoftAccount(
    override val username: String,
    override val uuid: UUID,
    val accessToken: String,
    val refreshToken: String?,
) : Account()
