/*
 * Reacts to this app's own package being replaced by reopening SplashActivity in a new task and
 * posting a notification that reopens it on tap. Each step ignores its own failure, so the
 * notification is still tried when the launch is refused.
 */
package com.renlalin.fcl.sc

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.renlalin.fcl.R
import com.renlalin.fcl.activity.SplashActivity

class ScActualizada : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Any other action returns at once, so only an update of this same package does anything.
        if (Intent.ACTION_MY_PACKAGE_REPLACED != i.action) return

        // Reabrir la app sola
        val abrir = Intent(c, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            c.startActivity(abrir)
        } catch (e: Throwable) {
        }

        // Aviso visible por si no abrió sola
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Actualizaciones de la app", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // A failed lookup or a null version name leaves no version text in the title.
        val version = runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: ""
        // Reuses the launch intent; FLAG_UPDATE_CURRENT updates an existing pending intent with
        // request code 0.
        val toque = PendingIntent.getActivity(c, 0, abrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            nm.notify(ID, NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("SC Launcher actualizado a la $version")
                .setContentText("Toca para volver a abrirlo.")
                .setContentIntent(toque)
                .setAutoCancel(true)
                .build())
        } catch (e: Throwable) {
        }
    }

    private companion object {
        const val CANAL = "sc_actualizaciones"
        /**
         * A fixed ID makes each update replace the previous notice rather than stack.
         */
        const val ID = 7301
    }
}
