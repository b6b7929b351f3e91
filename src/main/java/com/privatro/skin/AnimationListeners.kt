/*
 * Callbacks of AnimationDialog: the animation picked from its list, and the solid layer switch.
 */
package com.privatro.skin

fun interface OnAnimationSelectedListener {
    fun onSelected(animation: PlayerAnimation)
}

fun interface OnOverlayToggledListener {
    fun onToggled(enabled: Boolean)
}
