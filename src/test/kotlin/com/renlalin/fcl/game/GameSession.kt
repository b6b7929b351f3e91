/*
 * Base for tests that go on from preparing to launching the game. launchIntent publishes pack
 * version 1 unless told not to and turns debug_no_launch off. It then presses play and waits for
 * the main screen to start JVMActivity, returning that intent. game builds and sets up the
 * activity from the intent, and every test ends with FCLBridge.quit.
 */
package com.renlalin.fcl.game

import android.content.Intent
import com.renlalin.fcl.Apps
import com.renlalin.fcl.Packs
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.sc.PlaySession
import com.renlalin.fclauncher.bridge.FCLBridge
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A play that goes on to launch the game: the intent the main screen starts the game activity with. */
abstract class GameSession : PlaySession() {
    @After
    fun quitGame() = FCLBridge.quit()

    /**
     * Pass publish = false when the test has already published the pack with its own options.
     */
    protected fun launchIntent(publish: Boolean = true): Intent {
        if (publish) Packs.publish(root, "1")
        sc.debug("debug_no_launch", "0")
        play()
        var intent: Intent? = null
        Apps.idleUntil {
            // Drains the queue of started activities until it is empty, keeping the first one
            // aimed at JVMActivity; any other started activities are taken off the queue and
            // dropped.
            intent = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == JVMActivity::class.java.name }
            intent != null
        }
        return intent!!
    }

    protected fun game(intent: Intent): JVMActivity = Robolectric.buildActivity(JVMActivity::class.java, intent).setup().get()
}
