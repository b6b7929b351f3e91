/*
 * Returns the user to the launcher when the game activity comes back without a running game: it
 * logs a warning, leaves the note through ScAuto, starts MainActivity in a fresh task and finishes
 * itself.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fclcore.util.Logging

import java.util.logging.Level

// Si JVMActivity se recrea sin partida (el proceso fue matado en segundo plano), se vuelve
// al launcher en una tarea nueva y se deja una nota legible para el usuario.
object ScVuelta {

    const val NOTA = "El juego se cerró|El móvil cerró el juego mientras estabas en otra app para liberar memoria. Pulsa JUGAR para volver a entrar."

    @JvmStatic
    fun juegoPerdido(activity: Activity) {
        Logging.LOG.log(Level.WARNING,
            "SC: JVMActivity recreated without a game (process killed in background), back to the launcher")
        Log.w("SC", "SC: JVMActivity recreated without a game (process killed in background), back to the launcher")
        ScAuto.ponerNota(activity, NOTA)
        // CLEAR_TASK together with NEW_TASK clears the current task, so MainActivity becomes its
        // root and Back cannot return to the empty game screen.
        activity.startActivity(
            Intent(activity, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // Finishing here also ends this activity.
        activity.finish()
    }
}
