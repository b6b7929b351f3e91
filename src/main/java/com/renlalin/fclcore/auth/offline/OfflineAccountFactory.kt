/*
 * Makes offline accounts. The UUID of a name is the game's own offline UUID (a name-based UUID of
 * "OfflinePlayer:<name>"), so the same name always gives the same UUID.
 */
package com.renlalin.fclcore.auth.offline

import java.util.UUID

class OfflineAccountFactory {
    fun create(username: String, uuid: UUID): OfflineAccount = OfflineAccount(username, uuid)

    companion object {
        @JvmStatic
        fun getUUIDFromUserName(username: String): UUID =
            UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray(Charsets.UTF_8))
    }
}
