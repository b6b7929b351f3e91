/*
 * The animations a skin preview can play, each with its class, the string resource of its name
 * and a factory that builds a new instance every time it is called.
 */
package com.privatro.skin

import com.renlalin.fcl.R

enum class SkinAnimations(
    val type: Class<out PlayerAnimation>,
    val nameRes: Int,
    val factory: () -> PlayerAnimation,
) {
    HANDS_UP_JUMPING(HandsUpJumpingAnimation::class.java, R.string.animation_hands_up_jumping, ::HandsUpJumpingAnimation),
}
