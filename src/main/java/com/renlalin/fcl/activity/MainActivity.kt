/*
 * The main menu screen: a plain native home with ScUi's page laid over it. SC.avanzado hides the
 * page and leaves the home in view; back then shows the page again, and back on the page closes a
 * panel or, with none open, the app. The chosen language applies to its resources. scLaunch
 * starts the prepared game.
 */
package com.renlalin.fcl.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.renlalin.fcl.databinding.ActivityMainBinding
import com.renlalin.fcl.game.GameLaunch
import com.renlalin.fcl.sc.ScCarga
import com.renlalin.fcl.sc.ScUi
import com.renlalin.fcl.setting.Accounts
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import com.renlalin.fclcore.util.Logging
import com.renlalin.fcllibrary.util.LocaleUtils
import org.json.JSONObject
import java.util.logging.Level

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

    /** Launches the selected version: its stages run with ScCarga reporting them, then the game activity starts. */
    fun scLaunch() {
        val version = Profiles.getSelectedVersion() ?: return
        val account = Accounts.getSelectedAccount() ?: return
        val launch = GameLaunch(this, Profiles.getSelectedProfile(), version, account)
        val executor = TaskExecutor(launch.task())
        ScCarga.adjuntar(executor)
        executor.addTaskListener(object : TaskListener() {
            override fun onStop(success: Boolean, executor: TaskExecutor) = runOnUiThread {
                if (success) startActivity(JVMActivity.intent(this@MainActivity, launch))
                else {
                    Logging.LOG.log(Level.WARNING, "SC: launch failed", executor.exception)
                    ScUi.js("scApp.error('No se pudo abrir el juego', ${JSONObject.quote(executor.exception?.message ?: "")})")
                }
            }
        })
        executor.start()
    }

    companion object {
        @JvmStatic
        var instance: MainActivity? = null
    }
}
