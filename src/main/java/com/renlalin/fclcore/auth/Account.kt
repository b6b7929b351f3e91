/*
 * An account the game can be played with. Filled by the settings issue (accounts).
 */
package com.renlalin.fclcore.auth

import java.util.UUID

abstract class Account {
    abstract val username: String
    abstract val uuid: UUID
}
