/*
 * Event and server-restart reminders. Filled by the settings issue (activo) and the reminders
 * issue (the rest).
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Context

object ScRecordatorios {
    fun activo(c: Context): Boolean = throw UnsupportedOperationException("reminders: owed by the settings issue")
    fun setActivo(c: Context, on: Boolean): Unit = throw UnsupportedOperationException("reminders: owed by the settings issue")
    fun programar(c: Context, eventos: String): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
    fun pedirPermiso(activity: Activity): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
    fun vigilarReinicio(c: Context, regiones: String): Unit = throw UnsupportedOperationException("reminders: owed by the reminders issue")
}
