/*
 * The main menu screen: a plain native home with ScUi's page laid over it. SC.avanzado hides the
 * page and leaves the home in view; back then shows the page again, and back on the page closes a
 * panel or, with none open, the app. The chosen language applies to its resources.
 */
package com.renlalin.fcl.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.renlalin.fcl.databinding.ActivityMainBinding
import com.renlalin.fcl.sc.ScUi
import com.renlalin.fcllibrary.util.LocaleUtils

class MainActivity : Activity() {
    lateinit var binding: ActivityMainBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.setLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ScUi.attach(this)
    }

    /** True while the page is hidden and the home shows. */
    fun scIsOnHome(): Boolean = !ScUi.isShowing()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!ScUi.onBack(this) { finish() }) super.onBackPressed()
    }

    override fun onDestroy() {
        ScUi.detach()
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun scLaunch(): Unit = throw UnsupportedOperationException("launch: owed by the game-launch issue")

    companion object {
        @JvmStatic
        var instance: MainActivity? = null
    }
}
