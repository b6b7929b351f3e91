/*
 * The activity the package installer answers for an update session (extras sc_sesion and sc_apk
 * plus the installer's status). When Android wants the user to confirm, it starts the system's
 * confirmation; when the install failed, it opens the classic installer screen with the APK; in
 * every case it tells ScAppUpdate the session was answered, then finishes.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import java.io.File

class ScResultadoInstalacion : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            else -> intent.getStringExtra("sc_apk")?.let { ScAppUpdate.pantallaInstalar(this, File(it)) }
        }
        ScAppUpdate.respuesta(intent.getIntExtra("sc_sesion", -1))
        finish()
    }
}
