/*
 * Checks the skin animation picker and the jumping animation under Robolectric. The dialog should
 * show one row per SkinAnimations entry, mark the current animation, and report the solid-layer
 * switch without closing. A tapped row should hand over its animation and close the dialog. The
 * last test traces the pose math over two frames.
 */
package com.privatro.skin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalin.fcl.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AnimationDialogTest {

    @Test
    fun picksAnimationAndTogglesSolidLayer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val picked = mutableListOf<PlayerAnimation>()
        val toggles = mutableListOf<Boolean>()
        // The arguments are the current animation, the switch's starting state (false), then the
        // pick and toggle callbacks. Rows are fetched by ordinal below, so row order must follow
        // SkinAnimations.
        val dialog = AnimationDialog(activity, HandsUpJumpingAnimation(), false, { picked += it }, { toggles += it })
        dialog.show()

        val root = dialog.findViewById<View>(R.id.container) as ViewGroup
        assertEquals(SkinAnimations.entries.size, root.childCount)
        val row = root.getChildAt(SkinAnimations.HANDS_UP_JUMPING.ordinal)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.check).visibility)
        assertEquals(activity.getString(R.string.animation_hands_up_jumping), row.findViewById<TextView>(R.id.text).text)

        // The switch reports at once and the dialog stays open.
        dialog.findViewById<View>(R.id.solid_layer_row).performClick()
        assertEquals(listOf(true), toggles)
        assertTrue(dialog.isShowing)

        // A tap on a row hands over that row's animation, the same instance each time, and closes.
        row.performClick()
        // The second click comes after the dialog has closed. It still reaches the row's listener,
        // which yields the second pick compared for identity below.
        row.performClick()
        assertTrue(picked[0] is HandsUpJumpingAnimation)
        assertTrue(picked[0] === picked[1])
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noCheckWithoutCurrentAnimation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This dialog is never shown, so its rows must already exist once it is built. INVISIBLE
        // rather than GONE is expected here.
        val dialog = AnimationDialog(activity, null, true, {}, {})
        val row = (dialog.findViewById<View>(R.id.container) as ViewGroup).getChildAt(0)
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.check).visibility)
    }

    @Test
    fun updatePosesWithPreStepProgressScaledBySpeed() {
        // Progress advances by delta times speed: 0.1 × 2 = 0.2. Yet rootY stays 0, so the pose is
        // expected to use the progress from before the step, which was 0.
        val animation = HandsUpJumpingAnimation().apply { speed = 2f }
        val model = PlayerModel()
        animation.update(model, 0.1f)
        assertEquals(0.2f, animation.progress, 1e-6f)
        assertEquals(0f, model.rootY, 1e-6f)

        animation.update(model, 0.1f)
        // On the second frame the pose uses the earlier progress 0.2, so phase = 0.2π / 0.45. Then
        // rootY = |sin(phase)| × 3 and the left arm sits at π + sin(2·phase) × 0.15, while
        // progress has moved on to 0.4.
        val phase = 0.2f * PlayerAnimation.PI / 0.45f
        assertEquals(abs(sin(phase)) * 3f, model.rootY, 1e-5f)
        assertEquals(PlayerAnimation.PI + sin(2f * phase) * 0.15f, model.leftArm.rotationX, 1e-5f)
        assertEquals(0.4f, animation.progress, 1e-6f)
    }
}
