/*
 * The foreground service that keeps a pack preparation going with the screen off. Filled by the
 * play issue.
 */
package com.renlalin.fcl.sc

import android.content.Context

object ScServicioDescarga {
    fun empezar(c: Context): Unit = throw UnsupportedOperationException("download service: owed by the play issue")
    fun terminar(c: Context): Unit = throw UnsupportedOperationException("download service: owed by the play issue")
}
