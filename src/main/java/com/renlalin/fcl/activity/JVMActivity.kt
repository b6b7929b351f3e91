/*
 * The game activity. Started for a launch, it lays the launch overlay (ScArranque) over itself,
 * starts the performance watch and the game through FCLBridge: each chunk of the game's log goes
 * to ScArranque and to the instance's logs/latest.log, and the first frame takes the overlay
 * away. When the game ends with code 0 it goes back to MainActivity; with any other code ScCierre
 * takes over. Recreated by Android with no game running (the process was killed), it hands over to
 * ScVuelta. Its menu button opens the in-game menu, which is let go when the activity is
 * destroyed.
 */
package com.renlalin.fcl.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renlalin.fcl.R
import com.renlalin.fcl.control.GameMenu
import com.renlalin.fcl.game.GameLaunch
import com.renlalin.fcl.sc.ScArranque
import com.renlalin.fcl.sc.ScAuto
import com.renlalin.fcl.sc.ScCierre
import com.renlalin.fcl.sc.ScMenuJuego
import com.renlalin.fcl.sc.ScVuelta
import com.renlalin.fclauncher.bridge.FCLBridge
import java.io.File

class JVMActivity : Activity() {
    private lateinit var menu: GameMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jvm)
        if (savedInstanceState != null && !FCLBridge.isRunning()) return ScVuelta.juegoPerdido(this)
        menu = GameMenu(this)
        findViewById<View>(R.id.menu).setOnClickListener { if (ScMenuJuego.ACTIVO) ScMenuJuego.abrir(this, menu) }
        if (savedInstanceState != null) return
        ScArranque.mostrar(this)
        ScAuto.vigilarRendimiento(this)
        val runDir = File(intent.getStringExtra(EXTRA_RUN_DIR)!!)
        val log = File(runDir, "logs/latest.log").apply { parentFile?.mkdirs(); writeText("") }
        FCLBridge.launch(runDir, intent.getStringArrayExtra(EXTRA_ARGS)!!.toList(), object : FCLBridge.Callback {
            override fun onLog(chunk: String) {
                ScArranque.linea(chunk)
                log.appendText(chunk)
            }

            override fun onFirstFrame() = runOnUiThread { ScArranque.quitar() }

            override fun onExit(code: Int) = runOnUiThread {
                if (code == 0) {
                    ScAuto.cierreNormal(this@JVMActivity)
                    startActivity(Intent(this@JVMActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                } else {
                    ScCierre.alSalir(this@JVMActivity, code, log.path)
                }
                finish()
            }
        })
    }

    override fun onDestroy() {
        ScMenuJuego.soltar(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ARGS = "args"
        const val EXTRA_RUN_DIR = "run_dir"
        const val EXTRA_RENDERER = "renderer"

        fun intent(context: Context, launch: GameLaunch): Intent = Intent(context, JVMActivity::class.java)
            .putExtra(EXTRA_ARGS, launch.arguments.toTypedArray())
            .putExtra(EXTRA_RUN_DIR, launch.runDirectory.path)
            .putExtra(EXTRA_RENDERER, launch.renderer)
    }
}
