/*
 * Makes offline accounts. Filled by the settings issue (accounts).
 */
package com.renlalin.fclcore.auth.offline

import com.renlalin.fclcore.auth.Account
import java.util.UUID

class OfflineAccountFactory {
    fun create(username: String, uuid: UUID): Account = throw UnsupportedOperationException("accounts: owed by the settings issue")

    companion object {
        @JvmStatic
        fun getUUIDFromUserName(username: String): UUID = throw UnsupportedOperationException("accounts: owed by the settings issue")
    }
}
