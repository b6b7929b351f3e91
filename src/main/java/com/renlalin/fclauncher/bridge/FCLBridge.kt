/*
 * The bridge to the game. Filled by the game-launch issue (a stand-in in stubs/).
 */
package com.renlalin.fclauncher.bridge

object FCLBridge {
    @JvmStatic fun getFramesTotal(): Long = throw UnsupportedOperationException("game bridge: owed by the game-launch issue")
}
