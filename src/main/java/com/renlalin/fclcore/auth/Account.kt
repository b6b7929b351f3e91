/*
 * An account the game can be played with: the player's name and UUID.
 */
package com.renlalin.fclcore.auth

import java.util.UUID

abstract class Account {
    abstract val username: String
    abstract val uuid: UUID
}
