/*
 * update scales deltaTime by speed, lets animate pose the player, then advances progress, so
 * animate sees the pre-step progress.
 */
package com.privatro.skin

abstract class PlayerAnimation {

    companion object {
        val PI = kotlin.math.PI.toFloat()
    }

    var progress = 0f
    var speed = 1.0f

    fun update(player: PlayerModel, deltaTime: Float) {
        val dt = deltaTime * speed
        animate(player, dt)
        progress += dt
    }

    protected abstract fun animate(player: PlayerModel, delta: Float)
}
