/*
 * The in-game menu's state. Filled by the game-launch issue.
 */
package com.renlalin.fcl.control

class GameMenu {
    fun scEstado(): String = throw UnsupportedOperationException("game menu: owed by the game-launch issue")
    fun scAccion(clase: String, tipo: String, tag: String, valor: String): Unit = throw UnsupportedOperationException("game menu: owed by the game-launch issue")
    fun scAbrirAvanzadas(): Unit = throw UnsupportedOperationException("game menu: owed by the game-launch issue")
}
