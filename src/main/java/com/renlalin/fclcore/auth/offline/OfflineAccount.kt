/*
 * An account with no sign-in: a name and the UUID derived from it.
 */
package com.renlalin.fclcore.auth.offline

import com.renlalin.fclcore.auth.Account
import java.util.UUID

class OfflineAccount(override val username: String, override val uuid: UUID) : Account()
