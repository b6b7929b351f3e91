/*
 * A character of the game: its name and UUID.
 */
package com.renlalin.fclcore.auth

import java.util.UUID

class GameProfile(val id: UUID, val name: String)
