/*
 * An account signed in with Microsoft. Filled by the settings issue (accounts).
 */
package com.renlalin.fclcore.auth.microsoft

import com.renlalin.fclcore.auth.Account
import java.util.UUID

class MicrosoftAccount(override val username: String, override val uuid: UUID) : Account()
