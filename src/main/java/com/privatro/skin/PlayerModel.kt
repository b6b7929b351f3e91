/*
 * The pose of a player model that animations write each frame: the root's height and tilt and
 * the rotation of each limb, in radians. The renderer that draws it reads the same fields.
 */
package com.privatro.skin

class PlayerModel {
    /** One limb, rotated about its shoulder or hip. */
    class Part {
        var rotationX = 0f
        var rotationZ = 0f
    }

    var rootY = 0f
    var rootRotationX = 0f
    var rootRotationZ = 0f
    val leftLeg = Part()
    val rightLeg = Part()
    val leftArm = Part()
    val rightArm = Part()
}
