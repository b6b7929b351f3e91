/*
 * The foreground service that keeps a pack preparation going with the screen off: ScPack starts
 * it (empezar) before a preparation and stops it (terminar) after. It shows one ongoing
 * notification while it runs.
 */
package com.renlalin.fcl.sc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.renlalin.fcl.R

class ScServicioDescarga : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Descargas", NotificationManager.IMPORTANCE_LOW))
        val aviso = Notification.Builder(this, CANAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Preparando el modpack")
            .setContentText("La descarga sigue aunque apagues la pantalla.")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ID, aviso)
        return START_NOT_STICKY
    }

    companion object {
        private const val CANAL = "sc_descargas"
        private const val ID = 7302

        fun empezar(c: Context) {
            c.startForegroundService(Intent(c, ScServicioDescarga::class.java))
        }

        fun terminar(c: Context) {
            c.stopService(Intent(c, ScServicioDescarga::class.java))
        }
    }
}
