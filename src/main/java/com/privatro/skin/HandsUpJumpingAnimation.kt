/*
 * Poses the player in a looping jump with both arms raised, computed only from the inherited
 * progress value.
 */
package com.privatro.skin

import kotlin.math.abs
import kotlin.math.sin

class HandsUpJumpingAnimation : PlayerAnimation() {

    override fun animate(player: PlayerModel, delta: Float) {
        // One bounce spans 0.45 progress units, since abs(sin) returns to zero each time phase
        // advances by PI; rootY peaks at 3.
        val phase = progress * PI / 0.45f
        val bounce = abs(sin(phase))
        player.rootY = bounce * 3f

        val legSwing = sin(2f * phase) * 0.18f
        // The legs bend back by 0.35 on the ground (bounce 0) and straighten at the top of the
        // jump.
        player.leftLeg.rotationX = -0.35f * (1f - bounce) + legSwing
        player.rightLeg.rotationX = -0.35f * (1f - bounce) - legSwing
        player.leftLeg.rotationZ = sin(phase) * 0.08f
        player.rightLeg.rotationZ = -sin(phase) * 0.08f

        // Arms point straight up (rotated by PI) and sway slightly
        val armRaise = PI + sin(2f * phase) * 0.15f
        player.leftArm.rotationX = armRaise
        player.rightArm.rotationX = PI - sin(2f * phase) * 0.15f
        player.leftArm.rotationZ = 0.35f + sin(phase) * 0.15f
        player.rightArm.rotationZ = -0.35f - sin(phase) * 0.15f

        player.rootRotationX = sin(phase) * 0.06f
        player.rootRotationZ = sin(phase) * 0.04f
    }
}
