/*
 * The launcher activity. It lays the welcome page over its root (ScBienvenida); the page's start
 * button goes on to MainActivity. On the first start it installs what the app bundles (the
 * default touch layout, into FCLPath.CONTROLLER_DIR) and shows the progress on the page; on later
 * starts it upgrades that layout when the bundled one is newer (ScControls). Where Android wants
 * the notification permission, it tells the page and asks the system.
 */
package com.renlalin.fcl.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.renlalin.fcl.databinding.ActivitySplashBinding
import com.renlalin.fcl.sc.ScBienvenida
import com.renlalin.fcl.sc.ScControls
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.task.Schedulers
import com.renlalin.fclcore.util.Logging
import java.io.File
import java.util.logging.Level

class SplashActivity : Activity() {
    lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (!ScBienvenida.ACTIVO) return abrirMenu()
        ScBienvenida.mostrar(this) { abrirMenu() }
        val layout = File(FCLPath.CONTROLLER_DIR, LAYOUT)
        if (layout.isFile) {
            Schedulers.io().execute {
                ScControls.updateDefault()
                ScBienvenida.empiezaInstalacion(0)
                ScBienvenida.componenteListo()
            }
        } else {
            instalar(layout)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ScBienvenida.permiso()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** The bundled components: one for now, the default touch layout. */
    private fun instalar(layout: File) {
        ScBienvenida.empiezaInstalacion(1)
        Schedulers.io().execute {
            try {
                ScBienvenida.detalle("Controles táctiles")
                layout.parentFile?.mkdirs()
                val tmp = File(layout.path + ".sc-tmp")
                assets.open("controllers/$LAYOUT").use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (!tmp.renameTo(layout)) throw IllegalStateException("no se pudo guardar ${layout.name}")
                ScBienvenida.componenteListo()
            } catch (e: Exception) {
                Logging.LOG.log(Level.WARNING, "SC: could not install the bundled components", e)
                ScBienvenida.error("No se pudieron instalar los controles táctiles: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    private fun abrirMenu() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        ScBienvenida.cerrar()
        super.onDestroy()
    }

    private companion object {
        const val LAYOUT = "00000000.json"
    }
}
