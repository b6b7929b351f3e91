/*
 * Picks the character (game profile) to play with among those a sign-in finds.
 */
package com.renlalin.fclcore.auth

fun interface CharacterSelector {
    @Throws(NoSelectedCharacterException::class)
    fun select(service: Any?, characters: List<GameProfile>): GameProfile
}
