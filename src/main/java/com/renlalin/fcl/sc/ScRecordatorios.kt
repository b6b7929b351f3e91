/*
 * Event and server-restart reminders: the events switch; the reminders themselves are filled by
 * the reminders issue.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Context

object ScRecordatorios {
    /** The events switch, kept in the launcher's preferences; on unless turned off. */
    fun activo(c: Context): Boolean = c.getSharedPreferences("sc", Context.MODE_PRIVATE).getBoolean("eventos", true)

    fun setActivo(c: Context, on: Boolean) {
        c.getSharedPreferences("sc", Context.MODE_PRIVATE).edit().putBoolean("eventos", on).apply()
    }
    fun programar(c: Context, eventos: String): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
    fun pedirPermiso(activity: Activity): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
    fun vigilarReinicio(c: Context, regiones: String): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
}
