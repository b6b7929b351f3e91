/*
 * Reminders of the server's events and restarts, as notifications shortly before each, while the
 * events switch (activo, kept in the launcher's preferences) is on. The page hands over the data
 * it fetched (index.html, from the data host) as JSON lists:
 *   programar:       [{"id": "torneo-1", "titulo": "Torneo Pokémon", "inicio": <epoch ms>}, ...]
 *   vigilarReinicio: [{"region": "Europa", "reinicio": <epoch ms>}, ...]
 * Each call replaces what the previous call of its kind scheduled. The alarms reach Aviso, which
 * posts the notification.
 */
package com.renlalin.fcl.sc

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.renlalin.fcl.R
import org.json.JSONArray

object ScRecordatorios {
    /** How long before an event or a restart the reminder comes. */
    private const val ANTES_MS = 15 * 60_000L
    private const val EVENTOS = 1000
    private const val REINICIOS = 2000
    private const val CANAL = "sc_recordatorios"

    private fun prefs(c: Context) = c.getSharedPreferences("sc", Context.MODE_PRIVATE)

    /** The events switch, kept in the launcher's preferences; on unless turned off. */
    fun activo(c: Context): Boolean = prefs(c).getBoolean("eventos", true)

    fun setActivo(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("eventos", on).apply()
    }

    fun programar(c: Context, eventos: String) {
        val lista = JSONArray(eventos)
        programarTodos(c, EVENTOS, (0 until lista.length()).map { lista.getJSONObject(it) }.map {
            Triple(it.getLong("inicio"), it.getString("titulo"), "Empieza dentro de 15 minutos.")
        })
    }

    fun vigilarReinicio(c: Context, regiones: String) {
        val lista = JSONArray(regiones)
        programarTodos(c, REINICIOS, (0 until lista.length()).map { lista.getJSONObject(it) }.map {
            Triple(it.getLong("reinicio"), "Reinicio del servidor ${it.getString("region")}",
                "El servidor se reinicia dentro de 15 minutos: guarda lo que estés haciendo.")
        })
    }

    /** Cancels what this kind ([base]) scheduled before, then schedules each future one while activo. */
    private fun programarTodos(c: Context, base: Int, avisos: List<Triple<Long, String, String>>) {
        val am = c.getSystemService(AlarmManager::class.java)
        val clave = "recordatorios_$base"
        repeat(prefs(c).getInt(clave, 0)) { am.cancel(pendiente(c, base + it, null, null)) }
        var n = 0
        if (activo(c)) {
            val ahora = System.currentTimeMillis()
            for ((cuando, titulo, texto) in avisos) {
                val aviso = cuando - ANTES_MS
                if (aviso <= ahora) continue
                am.set(AlarmManager.RTC_WAKEUP, aviso, pendiente(c, base + n, titulo, texto))
                n++
            }
        }
        prefs(c).edit().putInt(clave, n).apply()
    }

    private fun pendiente(c: Context, codigo: Int, titulo: String?, texto: String?): PendingIntent =
        PendingIntent.getBroadcast(
            c, codigo,
            Intent(c, Aviso::class.java).putExtra("titulo", titulo).putExtra("texto", texto),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Asks for the notification permission where Android wants it (API 33 and up). */
    fun pedirPermiso(activity: Activity) {
        if (Build.VERSION.SDK_INT < 33) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        activity.runOnUiThread { activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2) }
    }

    /** An alarm went off: the reminder it carries is posted, while the events switch is on. */
    class Aviso : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val titulo = i.getStringExtra("titulo") ?: return
            if (!activo(c)) return
            val nm = c.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Eventos y reinicios", NotificationManager.IMPORTANCE_DEFAULT))
            val abrir = c.packageManager.getLaunchIntentForPackage(c.packageName)
            nm.notify(titulo.hashCode(), NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo)
                .setContentText(i.getStringExtra("texto"))
                .setContentIntent(abrir?.let { PendingIntent.getActivity(c, 0, it, PendingIntent.FLAG_IMMUTABLE) })
                .setAutoCancel(true)
                .build())
        }
    }
}
