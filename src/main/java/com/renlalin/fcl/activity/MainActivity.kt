/*
 * The main menu screen. Filled by the start-up issue.
 */
package com.renlalin.fcl.activity

import android.app.Activity
import com.renlalin.fcl.databinding.ActivityMainBinding

class MainActivity : Activity() {
    lateinit var binding: ActivityMainBinding

    fun scLaunch(): Unit = throw UnsupportedOperationException("launch: owed by the game-launch issue")
    fun scIsOnHome(): Boolean = throw UnsupportedOperationException("main screen: owed by the start-up issue")

    companion object {
        @JvmStatic
        var instance: MainActivity? = null
    }
}
